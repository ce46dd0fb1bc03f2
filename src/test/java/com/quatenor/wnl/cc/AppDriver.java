package com.quatenor.wnl.cc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would: launched from its launcher activity, then tapped. */
final class AppDriver {
    private AppDriver() {
    }

    /** The splash, its 1.2 s, then the main activity it starts with the intent it starts it with. */
    static ActivityController<MainActivity> launch(Intent launcher) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return main;
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Lets background loads (holidays, fortune) post back and the main looper run them. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Settles until the condition holds, for work that goes over the network. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) settle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Picks an item of the single-choice dialog on screen and confirms it. */
    static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** The almanac page the pager holds at position. */
    static View page(ViewPager2 pager, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0))
                .findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    /** Cell index of the calendar grid (rows of seven). */
    static View cell(View root, int index) {
        ViewGroup grid = root.findViewById(R.id.calendarGrid);
        return ((ViewGroup) grid.getChildAt(index / 7)).getChildAt(index % 7);
    }

    /** Taps the rows of a drum wheel until the row whose number is value is in the middle. */
    static void turn(RecyclerView wheel, int value) {
        for (int i = 0; i < 60; i++) {
            View first = wheel.getChildAt(0);
            View last = wheel.getChildAt(wheel.getChildCount() - 1);
            View target = null;
            for (int c = 0; c < wheel.getChildCount(); c++) {
                if (number(wheel.getChildAt(c)) == value) target = wheel.getChildAt(c);
            }
            (target != null ? target : value < number(first) ? first : last).performClick();
            settle();
            if (target != null) return;
        }
        throw new AssertionError("no row " + value);
    }

    private static int number(View row) {
        return Integer.parseInt(((TextView) row).getText().toString().replaceAll("\\D", ""));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of every shown TextView under root, in tree order. */
    static String shownText(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
