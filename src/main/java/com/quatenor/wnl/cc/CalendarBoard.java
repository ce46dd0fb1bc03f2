/*
 * Renders a month as rows of seven day cells starting on Sunday, padded with days of the
 * neighbouring months, and fills in the lunar and almanac detail for the selected day. select
 * stores the date and rebuilds the grid, the detail and the listener notification; cell taps,
 * month swipes and holiday loads all go through it or through bind. Until the first select, ready
 * is false, so shiftMonth and refreshLanguage do nothing and isShowing returns false.
 */
package com.quatenor.wnl.cc;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;

/**
 * Builds the month grid of the calendar page and the selected-day detail,
 * using the daily fields from {@link CalendarDay} and {@link AlmanacDay}.
 */
public final class CalendarBoard {

    public interface Listener {
        void onDaySelected(AlmanacDay day);
    }

    private final View root;
    private final Listener listener;
    private final LinearLayout grid;
    private final TextView lunarTitle;
    private final TextView ganZhiText;
    private final TextView yiText;
    private final TextView jiText;
    /**
     * Corner radius of 8 density-independent pixels, converted to pixels.
     */
    private final float cornerPx;

    private static final int COLOR_TODAY = 0xfff2f2f2;
    static final int COLOR_TEXT = 0xff222222;
    static final int COLOR_OUT = 0xffd0d0d0;
    static final int COLOR_MUTED = 0xffb5b5b5;
    static final int COLOR_RED = 0xffda301e;
    static final int COLOR_GREEN = 0xff42962e;

    private int year;
    private int month;
    private int day;
    /**
     * Set by the first select; guards paths that need a date already chosen.
     */
    private boolean ready;

    public CalendarBoard(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        grid = root.findViewById(R.id.calendarGrid);
        lunarTitle = root.findViewById(R.id.lunarTitle);
        ganZhiText = root.findViewById(R.id.ganZhiText);
        yiText = root.findViewById(R.id.calendarYi);
        jiText = root.findViewById(R.id.calendarJi);
        cornerPx = root.getResources().getDisplayMetrics().density * 8f;
        // Month swipes are wired only when the root view is a CalendarPage.
        if (root instanceof CalendarPage) {
            ((CalendarPage) root).setMonthSwipe(this::shiftMonth);
        }
    }

    /**
     * Wraps across one year boundary, e.g. January 2024 with step -1 gives December 2023. The day
     * is cut to the new month's length, e.g. March 31 to April gives 30.
     */
    private void shiftMonth(int step) {
        if (!ready || step == 0) return;
        int y = year;
        int m = month + step;
        if (m < 1) {
            y--;
            m = 12;
        } else if (m > 12) {
            y++;
            m = 1;
        }
        int d = Math.min(day, daysInMonth(y, m));
        // Stay between AlmanacDay.EPOCH and the end of 2100.
        Solar candidate = new Solar(y, m, d);
        // Solar.subtract gives the day difference; a target outside the range leaves the current
        // selection unchanged.
        if (candidate.subtract(AlmanacDay.EPOCH) < 0
                || new Solar(2100, 12, 31).subtract(candidate) < 0) {
            return;
        }
        select(y, m, d);
    }

    /**
     * Rebinds and notifies the listener on every call, even when the date is unchanged.
     */
    public void select(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        ready = true;
        bind();
    }

    public boolean isShowing(int year, int month, int day) {
        return ready
                && this.year == year
                && this.month == month
                && this.day == day;
    }

    public int year() {
        return year;
    }

    public int month() {
        return month;
    }

    public int day() {
        return day;
    }

    public void refreshLanguage() {
        if (ready) bind();
    }

    private void bind() {
        grid.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        Calendar calendar = Calendar.getInstance();
        // Starts at noon on the 1st so adding whole days stays on the intended date across
        // daylight-saving shifts.
        calendar.set(year, month - 1, 1, 12, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK is 1 for Sunday, so leading counts the earlier days in the first week.
        int leading = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        calendar.add(Calendar.DAY_OF_MONTH, -leading);
        // Rounds up to whole weeks: a 30-day month starting on Wednesday gives leading 3 and (3 +
        // 30 + 6) / 7 * 7 = 35 cells.
        int totalCells = (leading + daysInMonth(year, month) + 6) / 7 * 7;
        Solar today = new Solar();
        LinearLayout row = null;
        // The grid can span at most two calendar years, such as late December into January, so up
        // to two holiday loads are requested.
        int firstYear = 0;
        int secondYear = 0;
        for (int cell = 0; cell < totalCells; cell++) {
            if (cell % 7 == 0) {
                row = new LinearLayout(root.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH) + 1;
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            boolean inMonth = y == year && m == month;
            if (firstYear == 0) {
                firstYear = y;
            } else if (y != firstYear) {
                secondYear = y;
            }
            CalendarDay item = CalendarDay.of(y, m, d, inMonth);
            View view = inflater.inflate(R.layout.item_calendar_day, row, false);
            bindCell(view, item, today);
            // Each click captures its own cell's date and makes it the selection.
            view.setOnClickListener(v ->
                    select(item.year, item.month, item.day));
            row.addView(view);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Holiday data arrives on demand; rebind the grid when it lands.
        requestHolidays(firstYear);
        if (secondYear != 0) requestHolidays(secondYear);
        bindDetail();
    }

    /**
     * The completion rebuilds only if a date is selected and the loaded year is the shown year or
     * one next to it.
     */
    private void requestHolidays(int y) {
        YearHolidays.load(y, () -> {
            if (ready && (y == year || y == year - 1 || y == year + 1)) {
                bind();
            }
        });
    }

    private void bindCell(View cell, CalendarDay item, Solar today) {
        TextView solarText = cell.findViewById(R.id.solarText);
        TextView subText = cell.findViewById(R.id.subText);
        TextView badge = cell.findViewById(R.id.badgeText);
        View bg = cell.findViewById(R.id.dayBody);
        // The selected cell overrides the today highlight and the colour rules below it.
        boolean selected = item.year == year
                && item.month == month
                && item.day == day;
        boolean isToday = item.year == today.getYear()
                && item.month == today.getMonth()
                && item.day == today.getDay();

        solarText.setText(String.valueOf(item.day));
        // Festival subtitles are cut to 4 characters and drawn in their colour class; solar terms
        // and lunar days are not cut.
        boolean longSub = !item.solarTerm && item.subKind != CalendarDay.SUB_LUNAR;
        String sub = item.subText == null ? "" : item.subText;
        if (longSub && sub.length() > 4) {
            sub = sub.substring(0, 4);
        }
        Chinese.set(subText, sub);

        if (selected) {
            // Selected weekends get a red fill, other selected days green, both with white text.
            bg.setBackground(round(item.weekend ? COLOR_RED : COLOR_GREEN));
            solarText.setTextColor(0xffffffff);
            subText.setTextColor(0xffffffff);
        } else {
            bg.setBackground(isToday ? round(COLOR_TODAY) : null);
            // Days outside the shown month use the faint colour regardless of weekend.
            if (!item.inMonth) {
                solarText.setTextColor(COLOR_OUT);
            } else {
                solarText.setTextColor(item.weekend ? COLOR_RED : COLOR_TEXT);
            }
            if (item.solarTerm) {
                subText.setTextColor(COLOR_GREEN);
            } else if (longSub) {
                subText.setTextColor(item.subKind == CalendarDay.SUB_GREEN ? COLOR_GREEN : COLOR_RED);
            } else {
                subText.setTextColor(item.inMonth ? COLOR_MUTED : COLOR_OUT);
            }
        }
        YearHolidays.apply(
                badge,
                item.year,
                item.month,
                item.day,
                root.getResources().getDisplayMetrics().density
        );
        // Dimmed only for rest days outside the shown month.
        badge.setAlpha(item.inMonth || YearHolidays.mark(item.year, item.month, item.day) != YearHolidays.REST ? 1f : 0.38f);
    }

    /**
     * Runs at the end of every bind, so each selection, month shift and holiday-triggered rebind
     * notifies the listener.
     */
    private void bindDetail() {
        Solar solar = new Solar(year, month, day);
        Lunar lunar = solar.getLunar();
        Chinese.set(
                lunarTitle,
                "农历 " + lunar.getMonthInChinese() + "月 " + lunar.getDayInChinese()
        );
        String ganzhi = lunar.getYearInGanZhi()
                + "年 ("
                + lunar.getYearShengXiao()
                + "年) "
                + lunar.getMonthInGanZhi()
                + "月 "
                + lunar.getDayInGanZhi()
                + "日";
        Chinese.set(ganZhiText, ganzhi);
        // The same AlmanacDay fills the detail texts and goes to the listener.
        AlmanacDay day = AlmanacDay.from(solar);
        Chinese.set(yiText, day.yi);
        Chinese.set(jiText, day.ji);
        listener.onDaySelected(day);
    }

    private GradientDrawable round(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerPx);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Sets year, month and day together so the current day of month cannot roll the month over
     * before the maximum is read.
     */
    private static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
