/*
 * Robolectric tests of the 休/班 badges on almanac pages and calendar cells. The badges follow the
 * holiday region picked on the Mine tab. For years the mainland file lacks, the badges still come
 * from the lunar library. badge moves the pager to a date and reads that page's badge, or returns
 * null when it is hidden.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HolidaysTest {

    @Test
    public void marksFollowTheChosenRegionOnTheAlmanacAndTheCalendar() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        ViewPager2 pager = main.findViewById(R.id.pager);
        // With the region the app starts with, 2025-10-01 is marked 休, 2025-07-01 has no badge and
        // 2025-09-28 is marked 班.
        assertEquals("休", badge(pager, 2025, 10, 1));
        assertNull(badge(pager, 2025, 7, 1));
        assertEquals("班", badge(pager, 2025, 9, 28));

        // The calendar opens on the almanac's day; 2025-09-01 is a Monday, so cell 28 is the 28th.
        AppDriver.tap(root, R.id.navCalendar);
        assertEquals("班", AppDriver.text(AppDriver.cell(root, 28), R.id.badgeText));
        // Since the 1st is in cell 1, cell 31 is the 31st day counted from September 1. September
        // has only 30 days, so that is October 1, which shows 休.
        assertEquals("休", AppDriver.text(AppDriver.cell(root, 31), R.id.badgeText));
        assertEquals(View.GONE, AppDriver.cell(root, 10).findViewById(R.id.badgeText).getVisibility());

        AppDriver.tap(root, R.id.navMine);
        AppDriver.tap(root, R.id.mineHoliday);
        // Picks the second entry of the region list, shown as 中国香港.
        AppDriver.choose(1);
        assertEquals("中国香港", AppDriver.text(root, R.id.mineHolidayValue));
        AppDriver.tap(root, R.id.navAlmanac);
        // With that region, July 1 gets 休 and the September 28 makeup day loses its badge.
        assertEquals("休", badge(pager, 2025, 7, 1));
        assertNull(badge(pager, 2025, 9, 28));
    }

    @Test
    public void yearsTheMainlandFileLacksComeFromTheLunarLibrary() {
        ViewPager2 pager = AppDriver.launch().findViewById(R.id.pager);
        assertEquals("休", badge(pager, 2020, 1, 25));
        assertEquals("班", badge(pager, 2020, 1, 19));
    }

    /** The 休/班 badge the almanac page shows for a day, or null when it shows none. */
    private static String badge(ViewPager2 pager, int year, int month, int day) {
        // The jump is made without smooth scrolling, and settle then lets the new page bind before
        // its badge is read.
        pager.setCurrentItem(AlmanacDay.indexOf(year, month, day), false);
        AppDriver.settle();
        TextView badge = AppDriver.page(pager, pager.getCurrentItem()).findViewById(R.id.badgeText);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }
}
