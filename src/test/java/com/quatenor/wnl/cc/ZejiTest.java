/*
 * Robolectric tests of the zeji pages opened from the calendar tab. A chip picks a matter, and the
 * result page lists the days where that matter is 宜 or 忌, with an optional weekend filter. A
 * listed day opens its own page, and back presses step back one page at a time. The expected day
 * counts come from ZejiDays.search over the window hits builds, which has to match the app's own
 * search.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nlf.calendar.Solar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZejiTest {

    @Test
    public void pickerResultsSingleDayAndBackStepByStep() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        AppDriver.tap(root, R.id.zejiEntry);
        chip(root, "结婚").performClick();
        AppDriver.settle();

        // The result title is "宜" or "忌" followed by the chip's text.
        assertEquals("宜结婚", AppDriver.text(root, R.id.zejiResultTitle));
        ViewGroup days = root.findViewById(R.id.zejiDays);
        assertEquals(hits(true, false).size(), days.getChildCount());
        // The weekend switch cuts the list to weekend hits, which are strictly fewer here.
        AppDriver.tap(root, R.id.zejiWeekend);
        List<ZejiDays.Hit> weekends = hits(true, true);
        assertEquals(weekends.size(), days.getChildCount());
        assertTrue(weekends.size() < hits(true, false).size());

        days.getChildAt(0).performClick();
        AppDriver.settle();
        View page = root.findViewById(R.id.zejiDayPage);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The first row opens the day page of the first weekend hit and shows its day number.
        assertEquals(String.valueOf(weekends.get(0).day), AppDriver.text(page, R.id.dayText));

        // The first back press goes from the day page to the results, and the second from the
        // results to the picker.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.zejiResultPage).getVisibility());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.zejiPage).getVisibility());
        // Switching to 忌 and picking the same chip gives the ji search and its own count.
        AppDriver.tap(root, R.id.zejiJi);
        chip(root, "结婚").performClick();
        AppDriver.settle();
        assertEquals("忌结婚", AppDriver.text(root, R.id.zejiResultTitle));
        assertEquals(hits(false, false).size(), days.getChildCount());
        main.getOnBackPressedDispatcher().onBackPressed();
        // From the results, two presses pass through the picker and leave zeji for the calendar.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.calendarPage).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.zejiPage).getVisibility());
    }

    @Test
    public void calendarShortcutOpensResultsAndBackLeavesZeji() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        // The shortcut opens 开业 results directly, so one back press is enough to return to the
        // calendar.
        AppDriver.tap(root, R.id.zeChipOpen);
        assertEquals("宜开业", AppDriver.text(root, R.id.zejiResultTitle));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.calendarPage).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.zejiPage).getVisibility());
    }

    private static List<ZejiDays.Hit> hits(boolean yi, boolean weekends) {
        // The window starts tomorrow and runs six months, with today passed as the last argument.
        Solar start = new Solar().next(1);
        return ZejiDays.search("结婚", yi, start, ZejiDays.plusMonths(start, 6), weekends, new Solar());
    }

    private static View chip(View root, String name) {
        ViewGroup list = root.findViewById(R.id.zejiList);
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Every child of a row is read as a TextView and matched on its full text.
                if (name.equals(((TextView) row.getChildAt(c)).getText().toString())) return row.getChildAt(c);
            }
        }
        // A missing chip fails the test with its name.
        throw new AssertionError("no chip " + name);
    }
}
