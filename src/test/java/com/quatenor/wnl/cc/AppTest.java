/*
 * Robolectric tests that start the app the way AppDriver does and check what a user sees. They
 * cover today's almanac after the splash, paging a day forward, the today and bell buttons, the
 * start-tab setting, sharing and the about page. Expected values are computed at run time from the
 * same almanac classes and today's date, so the tests follow whichever day they run on.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.nlf.calendar.Solar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsSplashThenTodaysAlmanac() {
        // Built directly, without AppDriver, to check the splash view itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("万年历", AppDriver.text(splash.getWindow().getDecorView(), R.id.splashName));

        MainActivity main = AppDriver.launch();
        Solar today = new Solar();
        ViewPager2 pager = main.findViewById(R.id.pager);
        // The pager opens on today's index.
        assertEquals(AlmanacDay.indexOfToday(), pager.getCurrentItem());
        assertEquals(today.getYear() + "年" + today.getMonth() + "月", AppDriver.text(main.getWindow().getDecorView(), R.id.titleText));
        View page = AppDriver.page(pager, pager.getCurrentItem());
        assertEquals(String.valueOf(today.getDay()), AppDriver.text(page, R.id.dayText));
        assertEquals(AlmanacDay.from(today).yi, AppDriver.text(page, R.id.yiText));
    }

    @Test
    public void swipeTurnsToTheNextDayAndYiOpensTheFullList() {
        MainActivity main = AppDriver.launch();
        ViewPager2 pager = main.findViewById(R.id.pager);
        int today = pager.getCurrentItem();
        pager.beginFakeDrag();
        // Dragging left by 60 % of the width passes the halfway point, so the pager settles on the
        // next page instead of snapping back.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // Waits one second so the settle animation finishes before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(today + 1, pager.getCurrentItem());
        AlmanacDay next = AlmanacDay.from(AlmanacDay.at(today + 1));
        View page = AppDriver.page(pager, today + 1);
        assertEquals(String.valueOf(next.day), AppDriver.text(page, R.id.dayText));
        page.findViewById(R.id.yiText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("宜", shadowOf(dialog).getTitle().toString());
        assertEquals(next.yi, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void todayButtonReturnsToTodayOrSaysSo() {
        MainActivity main = AppDriver.launch();
        ViewPager2 pager = main.findViewById(R.id.pager);
        AppDriver.tap(main.getWindow().getDecorView(), R.id.todayButton);
        // When the pager is already on today, the button only shows this toast.
        assertEquals("已经是今天了", ShadowToast.getTextOfLatestToast());

        // Jumps five days ahead without animation, so the button has to move the pager back.
        pager.setCurrentItem(AlmanacDay.indexOfToday() + 5, false);
        AppDriver.tap(main.getWindow().getDecorView(), R.id.todayButton);
        assertEquals(AlmanacDay.indexOfToday(), pager.getCurrentItem());
    }

    @Test
    public void bellShowsTheDaySummary() {
        MainActivity main = AppDriver.launch();
        AppDriver.tap(main.getWindow().getDecorView(), R.id.bellButton);
        Solar today = new Solar();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(today.getYear() + "年" + today.getMonth() + "月" + today.getDay() + "日",
                shadowOf(dialog).getTitle().toString());
        assertEquals(AlmanacDay.from(today).shareText(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void startTabChoiceOpensTheCalendarOnTheNextStart() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, R.id.navMine);
        AppDriver.tap(root, R.id.mineStart);
        // Item 1 of the start-tab dialog is the calendar, as the next assertion checks.
        AppDriver.choose(1);
        assertEquals("日历", AppDriver.text(root, R.id.mineStartValue));
        // Only the next fresh start follows the choice.
        assertEquals(View.VISIBLE, root.findViewById(R.id.minePage).getVisibility());

        // A fresh launch reads the saved choice and opens on the calendar, with the almanac pager
        // hidden.
        MainActivity next = AppDriver.launch();
        assertEquals(View.VISIBLE, next.findViewById(R.id.calendarPage).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void shareOffersTheNameAndSlogan() {
        MainActivity main = AppDriver.launch();
        AppDriver.tap(main.getWindow().getDecorView(), R.id.navMine);
        AppDriver.tap(main.getWindow().getDecorView(), R.id.mineShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is carried inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.mine_name) + "\n" + main.getString(R.string.mine_slogan),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, R.id.navMine);
        AppDriver.tap(root, R.id.mineAbout);
        assertEquals("版本 1.0.0", AppDriver.text(root, R.id.aboutVersion));
        assertTrue(root.findViewById(R.id.aboutTitle).isShown());
        // Back closes the about page and returns to the mine page.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.minePage).getVisibility());
    }
}
