/*
 * Robolectric tests that drive MainActivity through AppDriver to check the calendar tab: tapping a
 * day cell, swiping between months and picking a date in the bottom sheet. Each test launches a
 * fresh activity and reads texts off the decor view. Expected strings are built from the lunar
 * library's Solar and Lunar objects and from AlmanacDay, so the tests check how the screen is
 * wired rather than fixed calendar values.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void tappingADayShowsItsLunarDateGanZhiAndYiJi() {
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        // The calendar opens on the almanac's current day, so the month shown is the one holding
        // today's index.
        Solar shown = AlmanacDay.at(AlmanacDay.indexOfToday());
        Solar first = new Solar(shown.getYear(), shown.getMonth(), 1);
        // Cells run Sunday-first from index 0, and the 1st sits at getWeek(), so day d is cell
        // getWeek() + d - 1. For example, if the 1st is a Monday (week 1), the 10th is cell 10.
        AppDriver.cell(root, first.getWeek() + 9).performClick();
        // Lets the posted UI updates run before any text is read.
        AppDriver.settle();

        Solar tenth = new Solar(shown.getYear(), shown.getMonth(), 10);
        Lunar lunar = tenth.getLunar();
        // The title joins the lunar month and day with single spaces, for example "农历 " + month +
        // "月 " + day.
        assertEquals("农历 " + lunar.getMonthInChinese() + "月 " + lunar.getDayInChinese(),
                AppDriver.text(root, R.id.lunarTitle));
        // The GanZhi line puts the zodiac animal in parentheses after the year and then gives the
        // month and day GanZhi.
        assertEquals(lunar.getYearInGanZhi() + "年 (" + lunar.getYearShengXiao() + "年) "
                + lunar.getMonthInGanZhi() + "月 " + lunar.getDayInGanZhi() + "日", AppDriver.text(root, R.id.ganZhiText));
        assertEquals(AlmanacDay.from(tenth).yi, AppDriver.text(root, R.id.calendarYi));
        assertEquals(AlmanacDay.from(tenth).ji, AppDriver.text(root, R.id.calendarJi));
    }

    @Test
    public void swipesTurnTheMonthWithinTheAppsRange() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(AlmanacDay.indexOf(1901, 1, 15), false);
        AppDriver.tap(root, R.id.navCalendar);
        assertEquals("1901年1月", AppDriver.text(root, R.id.titleText));
        // A right swipe from 1901年1月 leaves the title unchanged, so no earlier month can be
        // reached.
        swipe(root, 200);
        assertEquals("1901年1月", AppDriver.text(root, R.id.titleText));
        // Each left swipe moves forward by one month.
        swipe(root, -200);
        assertEquals("1901年2月", AppDriver.text(root, R.id.titleText));
        swipe(root, -200);
        assertEquals("1901年3月", AppDriver.text(root, R.id.titleText));
        swipe(root, 200);
        assertEquals("1901年2月", AppDriver.text(root, R.id.titleText));
        // The swipe went over day cells without tapping them: the 15th stays selected.
        assertEquals(AlmanacDay.from(new Solar(1901, 2, 15)).yi, AppDriver.text(root, R.id.calendarYi));
    }

    @Test
    public void datePickerMovesTheCalendarAndTheAlmanac() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        // The date button opens a dialog, and the latest dialog Robolectric recorded is that
        // sheet.
        AppDriver.tap(root, R.id.dateButton);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AppDriver.turn(sheet.findViewById(R.id.yearWheel), 2024);
        AppDriver.turn(sheet.findViewById(R.id.monthWheel), 2);
        // The year and month wheels are set first, so the day wheel can offer the 29th of February
        // in the leap year 2024.
        AppDriver.turn(sheet.findViewById(R.id.dayWheel), 29);
        sheet.findViewById(R.id.confirmButton).performClick();
        AppDriver.settle();

        assertEquals("2024年2月", AppDriver.text(root, R.id.titleText));
        assertEquals(AlmanacDay.from(new Solar(2024, 2, 29)).yi, AppDriver.text(root, R.id.calendarYi));
        // The pager has to land on the same day's index, which shows that the picker moves the
        // almanac as well as the calendar.
        assertEquals(AlmanacDay.indexOf(2024, 2, 29), ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());
    }

    /** A horizontal drag across the middle of the calendar page; dx < 0 is a left swipe. */
    private static void swipe(View root, float dx) {
        View page = root.findViewById(R.id.calendarPage);
        float x = page.getWidth() / 2f;
        // A quarter of the page's height puts the drag over the day cells.
        float y = page.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves, 10 ms apart, each reaching i/5 of dx. All events share the down time t.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        // The page turn finishes before the caller reads the title.
        AppDriver.settle();
    }
}
