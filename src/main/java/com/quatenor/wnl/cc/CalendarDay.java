/*
 * Holds one grid cell's date, weekend flag, subtitle with its colour class, and holiday badge, all
 * computed once in of from the lunar-java date classes, HolidayUtil and FestivalBook. The subtitle
 * takes a solar term first, then a festival, then the lunar day.
 */
package com.quatenor.wnl.cc;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.HolidayUtil;

/**
 * One cell of the calendar grid: the date, its subtitle (solar term,
 * festival or lunar day) with its colour class, and the holiday badge.
 */
public final class CalendarDay {

    /**
     * Colour classes for subText, which CalendarBoard maps to the muted, green and red text
     * colours.
     */
    static final int SUB_LUNAR = 0;
    static final int SUB_GREEN = 1;
    static final int SUB_RED = 2;

    /**
     * Badge kinds from the holiday table: none, a rest day, or a working day.
     */
    static final int BADGE_NONE = 0;
    static final int BADGE_REST = 1;
    static final int BADGE_WORK = 2;

    public final int year;
    public final int month;
    public final int day;
    public final boolean inMonth;
    public final boolean weekend;
    public final String subText;
    public final int subKind;
    public final int badge;
    public final boolean solarTerm;

    /** Classifies one solar date; inMonth marks whether it belongs to the shown month. */
    public static CalendarDay of(int year, int month, int day, boolean inMonth) {
        Solar solar = new Solar(year, month, day);
        Lunar lunar = solar.getLunar();
        // getWeek counts Sunday as 0 and Saturday as 6, which the weekend flag uses.
        int week = solar.getWeek();

        // A null entry from the holiday table leaves BADGE_NONE.
        Holiday holiday = HolidayUtil.getHoliday(year, month, day);
        int badge = BADGE_NONE;
        if (holiday != null) {
            badge = holiday.isWork() ? BADGE_WORK : BADGE_REST;
        }

        FestivalBook book = FestivalBook.calendar();
        String term = book.jieQi(lunar);
        String festival = book.primary(solar, lunar);
        String text;
        int kind;
        boolean solarTerm = false;
        // A non-empty solar term wins over a festival on the same day.
        if (!term.isEmpty()) {
            text = term;
            kind = SUB_GREEN;
            solarTerm = true;
        } else if (!festival.isEmpty()) {
            text = festival;
            // Major festivals and rest days named by the holiday table show in red.
            kind = "国庆节".equals(festival)
                    || "中秋节".equals(festival)
                    || "除夕".equals(festival)
                    || "春节".equals(festival)
                    || (holiday != null && !holiday.isWork()
                        && festival.equals(holiday.getName()))
                    ? SUB_RED : SUB_GREEN;
        } else {
            // The first lunar day shows the lunar month name with a month suffix; other days show
            // the lunar day.
            text = lunar.getDay() == 1 ? lunar.getMonthInChinese() + "月"
                    : lunar.getDayInChinese();
            kind = SUB_LUNAR;
        }

        return new CalendarDay(
                year,
                month,
                day,
                inMonth,
                week == 0 || week == 6,
                text,
                kind,
                badge,
                solarTerm
        );
    }

    private CalendarDay(
            int year,
            int month,
            int day,
            boolean inMonth,
            boolean weekend,
            String subText,
            int subKind,
            int badge,
            boolean solarTerm
    ) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.inMonth = inMonth;
        this.weekend = weekend;
        this.subText = subText;
        this.subKind = subKind;
        this.badge = badge;
        this.solarTerm = solarTerm;
    }
}
