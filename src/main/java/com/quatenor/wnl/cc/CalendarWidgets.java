/*
 * Fills the calendar widget layouts for today through a Sink. All four layouts get the header.
 * Every layout except the banner gets a hand-drawn grid bitmap. All layouts except the month one
 * also get today's date, lunar date, holiday badge and 宜/忌 text. The grid takes each cell's
 * sub-label from CalendarDay and its 休/班 mark from YearHolidays, so marks appear only for years
 * whose marks are already in memory. AlmanacWidgets.prepare is called before any value is read.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.SolarUtil;

/**
 * The calendar widgets (banner, month, week, large), filled for today through the Sink alone. The
 * month, or the current week, is drawn as an image with today and the holiday marks.
 */
final class CalendarWidgets {
    /**
     * Weekday heads, Sunday first, so index i matches a Solar week number where 0 is Sunday.
     */
    private static final String WEEK = "日一二三四五六";
    /**
     * Grid geometry in bitmap pixels: each cell is 64 wide and 56 tall, below a 32-pixel header
     * row.
     */
    private static final int CELL_WIDTH = 64;
    private static final int CELL_HEIGHT = 56;
    private static final int HEAD_HEIGHT = 32;
    /** The calendar page's colours. */
    private static final int RED = CalendarBoard.COLOR_RED;
    private static final int GREEN = CalendarBoard.COLOR_GREEN;
    private static final int TEXT = CalendarBoard.COLOR_TEXT;
    private static final int MUTED = CalendarBoard.COLOR_MUTED;
    private static final int OUT = CalendarBoard.COLOR_OUT;
    private static final int WHITE = 0xFFFFFFFF;

    private CalendarWidgets() {
    }

    /**
     * True only for the four calendar layouts; callers use it to route a layout here.
     */
    static boolean handles(int layout) {
        return layout == R.layout.widget_calendar_banner
                || layout == R.layout.widget_calendar_month
                || layout == R.layout.widget_calendar_week
                || layout == R.layout.widget_calendar_large;
    }

    static void apply(Context context, AlmanacWidgets.Sink w, int layout) {
        AlmanacWidgets.prepare(context);
        Solar today = new Solar();
        Lunar lunar = today.getLunar();
        AlmanacDay day = AlmanacDay.from(today);

        w.background(R.id.widgetCard, R.drawable.bg_widget_cal_card);
        w.background(R.id.calHeader, R.drawable.bg_widget_cal_header);
        w.color(R.id.calHeader, WHITE);
        w.text(R.id.calHeader, day.year + "年" + day.month + "月 "
                + lunar.getYearInGanZhi() + lunar.getYearShengXiao() + "年");
        // The banner has no grid; the month, week and large layouts get a bitmap.
        if (layout != R.layout.widget_calendar_banner) {
            w.image(R.id.calGrid, grid(today, layout == R.layout.widget_calendar_week));
        }
        // The month layout stops here, so it shows only the header and the grid.
        if (layout == R.layout.widget_calendar_month) return;

        w.text(R.id.calSolar, String.valueOf(day.day));
        // Today's number is green on a workday and red otherwise.
        w.color(R.id.calSolar, day.workday ? GREEN : RED);
        w.text(R.id.calLunar, lunar.getMonthInChinese() + "月" + lunar.getDayInChinese() + " " + day.weekCn);
        int mark = YearHolidays.mark(day.year, day.month, day.day);
        // The badge is hidden when the day has no mark, including when the year's marks are not
        // loaded yet.
        w.visible(R.id.calBadge, mark != YearHolidays.NONE);
        if (mark != YearHolidays.NONE) {
            boolean rest = mark == YearHolidays.REST;
            w.text(R.id.calBadge, rest ? "休" : "班");
            w.color(R.id.calBadge, WHITE);
            w.background(R.id.calBadge, rest ? R.drawable.bg_widget_mark_red : R.drawable.bg_widget_mark_green);
        }
        w.text(R.id.calYiMark, "宜");
        w.text(R.id.calJiMark, "忌");
        w.background(R.id.calYiMark, R.drawable.bg_widget_mark_green);
        w.background(R.id.calJiMark, R.drawable.bg_widget_mark_red);
        w.color(R.id.calYiMark, WHITE);
        w.color(R.id.calJiMark, WHITE);
        w.text(R.id.calYiText, day.yi);
        w.text(R.id.calJiText, day.ji);
    }

    /** The month of today, or only today's week (Sunday first), as an image. */
    private static Bitmap grid(Solar today, boolean weekOnly) {
        Solar first = new Solar(today.getYear(), today.getMonth(), 1);
        // The first cell is the Sunday on or before today in week mode, or the Sunday on or before
        // the 1st in month mode; next with a negative count steps back.
        Solar start = weekOnly ? today.next(-today.getWeek()) : first.next(-first.getWeek());
        // Counts whole weeks as leading days plus the month's days, rounded up to seven. For a
        // 31-day month whose 1st is a Friday (5), that gives (5+31+6)/7*7 = 42 cells, or six rows.
        int cells = weekOnly ? 7 : (first.getWeek()
                + SolarUtil.getDaysOfMonth(today.getYear(), today.getMonth()) + 6) / 7 * 7;
        Bitmap bitmap = Bitmap.createBitmap(7 * CELL_WIDTH, HEAD_HEIGHT + cells / 7 * CELL_HEIGHT,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20);
        for (int i = 0; i < 7; i++) {
            // The Sunday and Saturday heads are red.
            paint.setColor(i == 0 || i == 6 ? RED : MUTED);
            canvas.drawText(Chinese.text(String.valueOf(WEEK.charAt(i))), (i + 0.5f) * CELL_WIDTH, 22, paint);
        }
        for (int i = 0; i < cells; i++) {
            Solar s = start.next(i);
            CalendarDay cell = CalendarDay.of(s.getYear(), s.getMonth(), s.getDay(),
                    weekOnly || s.getMonth() == today.getMonth());
            // Compares dates by their yyyy-MM-dd text rather than by object.
            boolean isToday = s.toYmd().equals(today.toYmd());
            float x = (i % 7 + 0.5f) * CELL_WIDTH;
            float top = HEAD_HEIGHT + i / 7 * CELL_HEIGHT;
            if (isToday) {
                paint.setColor(GREEN);
                // A green rounded rectangle, inset 3 px at the sides and 2 px top and bottom,
                // marks today's cell.
                canvas.drawRoundRect(new RectF(x - CELL_WIDTH / 2f + 3, top + 2,
                        x + CELL_WIDTH / 2f - 3, top + CELL_HEIGHT - 2), 8, 8, paint);
            }
            paint.setColor(isToday ? WHITE : !cell.inMonth ? OUT : cell.weekend ? RED : TEXT);
            paint.setTextSize(24);
            canvas.drawText(String.valueOf(s.getDay()), x, top + 27, paint);
            // Today keeps the white set above and out-of-month cells keep grey, so only the other
            // in-month sub-labels get their own colour.
            if (!isToday && cell.inMonth) {
                paint.setColor(cell.subKind == CalendarDay.SUB_GREEN ? GREEN
                        : cell.subKind == CalendarDay.SUB_RED ? RED : MUTED);
            }
            paint.setTextSize(14);
            canvas.drawText(Chinese.text(cell.subText), x, top + 47, paint);
            int mark = YearHolidays.mark(s.getYear(), s.getMonth(), s.getDay());
            if (mark != YearHolidays.NONE) {
                paint.setColor(isToday ? WHITE : mark == YearHolidays.REST ? RED : GREEN);
                paint.setTextSize(13);
                // Places the 休/班 mark in the cell's top-right corner; on today's green it is drawn
                // white.
                canvas.drawText(Chinese.text(mark == YearHolidays.REST ? "休" : "班"),
                        x + CELL_WIDTH / 2f - 10, top + 16, paint);
            }
        }
        return bitmap;
    }
}
