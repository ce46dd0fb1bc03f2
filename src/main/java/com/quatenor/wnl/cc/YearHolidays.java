package com.quatenor.wnl.cc;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.util.HolidayUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 休/班 marks of one region, loaded a year at a time from /holidays/{region}.txt ("yyyy-MM-dd 休"
 * or "yyyy-MM-dd 班" a line). For the mainland, a year the file lacks comes from lunar's
 * HolidayUtil. Marks are read and written on the main thread only.
 */
final class YearHolidays {
    static final int NONE = 0;
    static final int WORK = 1;
    static final int REST = 2;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** "region|yyyy-MM-dd" to WORK or REST. */
    private static final Map<String, Integer> MARKS = new HashMap<>();
    /** "region|year" keys already loaded. */
    private static final Set<String> LOADED = new HashSet<>();
    /** Callbacks waiting for a "region|year" load in flight. */
    private static final Map<String, List<Runnable>> WAITING = new HashMap<>();
    private static String region = "cn";

    private YearHolidays() {
    }

    static void setRegion(String value) {
        region = "hk".equals(value) || "mo".equals(value) || "tw".equals(value) ? value : "cn";
    }

    /**
     * Loads the year's marks off the main thread, then runs done on the main thread. A year already
     * loaded needs nothing more: done is not run, since the caller has drawn from it already.
     */
    static void load(int year, Runnable done) {
        String from = region;
        String key = from + "|" + year;
        if (LOADED.contains(key)) return;
        List<Runnable> waiting = WAITING.get(key);
        if (waiting != null) {
            waiting.add(done);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(done);
        WAITING.put(key, waiting);
        EXECUTOR.execute(() -> {
            Map<String, Integer> marks = read(from, year);
            MAIN.post(() -> {
                MARKS.putAll(marks);
                LOADED.add(key);
                for (Runnable callback : WAITING.remove(key)) callback.run();
            });
        });
    }

    static int mark(int year, int month, int day) {
        Integer mark = MARKS.get(String.format(Locale.US, "%s|%04d-%02d-%02d", region, year, month, day));
        return mark == null ? NONE : mark;
    }

    static void apply(TextView badge, int year, int month, int day, float density) {
        int mark = mark(year, month, day);
        if (mark == NONE) {
            badge.setVisibility(View.GONE);
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(mark == REST ? CalendarBoard.COLOR_RED : CalendarBoard.COLOR_GREEN);
        background.setCornerRadius(3 * density);
        badge.setBackground(background);
        badge.setTextColor(0xFFFFFFFF);
        badge.setVisibility(View.VISIBLE);
        Chinese.set(badge, mark == REST ? "休" : "班");
    }

    private static Map<String, Integer> read(String from, int year) {
        Map<String, Integer> marks = new HashMap<>();
        String prefix = String.valueOf(year);
        InputStream input = YearHolidays.class.getResourceAsStream("/holidays/" + from + ".txt");
        if (input != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.startsWith(prefix + "-")) continue;
                    String[] parts = line.split("\\s+");
                    marks.put(from + "|" + parts[0], "班".equals(parts[1]) ? WORK : REST);
                }
            } catch (Exception ignored) {
                // An unreadable file leaves the year without marks.
            }
        }
        if (marks.isEmpty() && "cn".equals(from)) {
            for (Holiday holiday : HolidayUtil.getHolidays(year)) {
                marks.put(from + "|" + holiday.getDay(), holiday.isWork() ? WORK : REST);
            }
        }
        return marks;
    }
}
