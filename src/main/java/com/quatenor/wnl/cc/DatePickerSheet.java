/*
 * Shows a bottom sheet of three wheels that edit a year, month and day held on the instance, and
 * reports them on confirm. The year and month wheels update their field and call bindDays.
 * bindDays rebuilds the day wheel and clamps the day, so the day never exceeds the month's length.
 * The day wheel only sets the day. The instance is kept alive by the listeners that capture it,
 * not by any stored reference.
 */
package com.quatenor.wnl.cc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nlf.calendar.util.SolarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet with year, month and day wheels over the app's range 1901-01-01 to 2100-12-31;
 * confirm hands the chosen date to the callback and closes.
 */
public final class DatePickerSheet {
    private static final int FIRST_YEAR = 1901;
    private static final int LAST_YEAR = 2100;

    public interface Callback {
        void onPicked(int year, int month, int day);
    }

    private final BirthTimeSheet.Wheel dayWheel;
    private int year;
    private int month;
    private int day;

    public static void show(Activity activity, int year, int month, int day, Callback callback) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_date_picker, null, false);
        dialog.setContentView(root);
        new DatePickerSheet(dialog, root, year, month, day, callback);
        // Expanded and fixed, so a swipe on a wheel turns the wheel instead of the sheet.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.getBehavior().setDraggable(false);
        Chinese.apply(root);
        dialog.show();
    }

    private DatePickerSheet(BottomSheetDialog dialog, View root, int year, int month, int day,
                            Callback callback) {
        // Out-of-range values are clamped, so 1890 opens on 1901 and month 13 opens on 12. The day
        // is clamped later, in bindDays.
        this.year = Math.max(FIRST_YEAR, Math.min(year, LAST_YEAR));
        this.month = Math.max(1, Math.min(month, 12));
        this.day = day;
        BirthTimeSheet.Wheel yearWheel = new BirthTimeSheet.Wheel(root.findViewById(R.id.yearWheel));
        BirthTimeSheet.Wheel monthWheel = new BirthTimeSheet.Wheel(root.findViewById(R.id.monthWheel));
        dayWheel = new BirthTimeSheet.Wheel(root.findViewById(R.id.dayWheel));
        List<String> years = new ArrayList<>();
        for (int y = FIRST_YEAR; y <= LAST_YEAR; y++) years.add(y + "年");
        // The wheel index is the year minus 1901, so index 0 is 1901 and index 199 is 2100.
        yearWheel.setItems(years, this.year - FIRST_YEAR, false);
        List<String> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) months.add(m + "月");
        monthWheel.setItems(months, this.month - 1, false);
        // Must run after the year and month are set, since it reads both to size the day wheel.
        bindDays();
        yearWheel.setListener(index -> {
            this.year = FIRST_YEAR + index;
            bindDays();
        });
        monthWheel.setListener(index -> {
            this.month = index + 1;
            bindDays();
        });
        // Index 0 is day 1; the day is not re-clamped here because the wheel holds only valid
        // days.
        dayWheel.setListener(index -> this.day = index + 1);
        root.findViewById(R.id.confirmButton).setOnClickListener(v -> {
            callback.onPicked(this.year, this.month, this.day);
            dialog.dismiss();
        });
    }

    /** The day wheel follows the month's length, keeping the day where it still fits. */
    private void bindDays() {
        int max = SolarUtil.getDaysOfMonth(year, month);
        // For example, 31 March moved to February 2023 becomes 28, and it stays 28 if the month
        // goes back to March.
        day = Math.max(1, Math.min(day, max));
        List<String> days = new ArrayList<>();
        for (int d = 1; d <= max; d++) days.add(d + "日");
        dayWheel.setItems(days, day - 1, false);
    }
}
