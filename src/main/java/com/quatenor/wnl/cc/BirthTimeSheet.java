/*
 * Shows a bottom-sheet picker with five snapping wheels for year, month, day, hour and minute, and
 * reports the chosen values through Callback on confirm. show builds the dialog, the constructor
 * wires each Wheel to a handler, and setDate clamps the starting values and fills every wheel. The
 * five int fields are the current selection; the wheel handlers write to them and rebuild
 * dependent wheels, so the month and day lists never run past the limit date from
 * FortuneStore.latestBirth. Confirm passes the fields on only when FortuneStore.withinBirth
 * accepts them.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Drum-style birth date + time picker. The caller shows it and receives a
 * callback on confirm; persistence is the caller's job.
 */
public final class BirthTimeSheet {

    /**
     * Receives the selection with month and day counted from 1, hour 0 to 23 and minute 0 to 59.
     */
    public interface Callback {
        void onPicked(int year, int month, int day, int hour, int minute);
    }

    private final BottomSheetDialog dialog;
    private final Wheel yearWheel;
    private final Wheel monthWheel;
    private final Wheel dayWheel;
    private final Wheel hourWheel;
    private final Wheel minuteWheel;
    private final Callback callback;
    /**
     * Upper bound of the pickable date, taken once from FortuneStore.latestBirth; limitMonth is
     * 1-based.
     */
    private final int limitYear;
    private final int limitMonth;
    private final int limitDay;

    /**
     * Current selection; month and day are 1-based and are pulled back inside the current wheel
     * ranges whenever a list is rebuilt.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * The wheels are filled by setDate before the dialog is shown, so they already hold rows when
     * the sheet first lays out.
     */
    public static void show(
            Context context,
            int year,
            int month,
            int day,
            int hour,
            int minute,
            Callback callback
    ) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View root = LayoutInflater.from(context).inflate(R.layout.sheet_birth_time, null, false);
        dialog.setContentView(root);
        BirthTimeSheet sheet = new BirthTimeSheet(dialog, root, callback);
        sheet.setDate(year, month, day, hour, minute);
        // On show, the sheet opens fully expanded, skips the collapsed state and cannot itself be
        // dragged; the backgrounds are applied in a posted task, one message-loop pass later.
        dialog.setOnShowListener(unused -> {
            FrameLayout sheetView =
                    dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheetView != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheetView);
                behavior.setSkipCollapsed(true);
                behavior.setDraggable(false);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                sheetView.post(() -> {
                    sheetView.setBackgroundResource(R.drawable.bg_date_sheet);
                    root.setBackgroundResource(R.drawable.bg_date_sheet);
                });
            }
            if (dialog.getWindow() != null) {
                dialog.getWindow().setDimAmount(0.45f);
                dialog.getWindow().setNavigationBarColor(android.graphics.Color.WHITE);
            }
        });
        Chinese.apply(root);
        dialog.show();
    }

    /**
     * The limit date is read before the wheels are built because setDate and every bind method
     * depend on it.
     */
    private BirthTimeSheet(BottomSheetDialog dialog, View root, Callback callback) {
        this.dialog = dialog;
        this.callback = callback;
        Calendar latest = FortuneStore.latestBirth();
        limitYear = latest.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so it is shifted to the 1-based months used throughout.
        limitMonth = latest.get(Calendar.MONTH) + 1;
        limitDay = latest.get(Calendar.DAY_OF_MONTH);

        yearWheel = new Wheel(root.findViewById(R.id.birthYear));
        monthWheel = new Wheel(root.findViewById(R.id.birthMonth));
        dayWheel = new Wheel(root.findViewById(R.id.birthDay));
        hourWheel = new Wheel(root.findViewById(R.id.birthHour));
        minuteWheel = new Wheel(root.findViewById(R.id.birthMinute));

        yearWheel.setListener(this::onYear);
        monthWheel.setListener(this::onMonth);
        dayWheel.setListener(this::onDay);
        // Hour and minute rows start at 0, so the row index is the value itself.
        hourWheel.setListener(value -> hour = value);
        minuteWheel.setListener(value -> minute = value);

        root.findViewById(R.id.birthCancel).setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.birthConfirm).setOnClickListener(v -> confirm());
    }

    /**
     * Clamps in dependency order: year to YEAR_MIN..limitYear, then month (capped at limitMonth in
     * the limit year), then day to that month's length. Example: 31 February in a non-leap year
     * becomes day 28; any year past limitYear becomes limitYear.
     */
    private void setDate(int y, int m, int d, int h, int min) {
        year = Math.max(FortuneStore.YEAR_MIN, Math.min(y, limitYear));
        month = year == limitYear ? Math.min(m, limitMonth) : m;
        month = Math.max(1, Math.min(month, 12));
        day = Math.max(1, Math.min(d, maxDay(year, month)));
        hour = Math.max(0, Math.min(h, 23));
        minute = Math.max(0, Math.min(min, 59));
        // Wheels jump straight to their rows without animation.
        bindAll(false);
    }

    /**
     * If withinBirth rejects the date nothing happens and the sheet stays open; otherwise the
     * callback runs before dismissal.
     */
    private void confirm() {
        if (!FortuneStore.withinBirth(year, month, day)) return;
        callback.onPicked(year, month, day, hour, minute);
        dialog.dismiss();
    }

    /**
     * Rebuilds every wheel from the fields; month and day lists are built inside bindMonths
     * because their lengths depend on year and month.
     */
    private void bindAll(boolean smooth) {
        List<String> years = new ArrayList<>();
        // Row index is year - YEAR_MIN; onYear relies on this mapping.
        for (int y = FortuneStore.YEAR_MIN; y <= limitYear; y++) years.add(y + "年");
        yearWheel.setItems(years, year - FortuneStore.YEAR_MIN, smooth);
        bindMonths(smooth);
        List<String> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) hours.add(h + "时");
        hourWheel.setItems(hours, hour, smooth);
        List<String> minutes = new ArrayList<>();
        for (int m = 0; m < 60; m++) minutes.add(m + "分");
        minuteWheel.setItems(minutes, minute, smooth);
    }

    /**
     * Ignores an unchanged year so a settle on the same row does not rebuild the lists. Example
     * with limit 2024-05-10: moving from 2020, August 31 to 2024 caps month at 5, then bindDays
     * caps day at 10.
     */
    private void onYear(int index) {
        int newYear = FortuneStore.YEAR_MIN + index;
        if (newYear == year) return;
        year = newYear;
        if (month > maxMonth(year)) month = maxMonth(year);
        bindMonths(false);
    }

    /**
     * Month rows start at month 1. A shorter month pulls the day back, e.g. January 31 to a 30-day
     * month becomes 30, and only the day wheel is rebuilt.
     */
    private void onMonth(int index) {
        int newMonth = index + 1;
        if (newMonth == month) return;
        month = newMonth;
        if (day > maxDay(year, month)) day = maxDay(year, month);
        bindDays(false);
    }

    /**
     * No other wheel depends on the day, so only the field is updated.
     */
    private void onDay(int index) {
        day = index + 1;
    }

    /**
     * Caps month again so callers that have not clamped it still get a valid row, then rebuilds
     * days since their count follows the month.
     */
    private void bindMonths(boolean smooth) {
        int max = maxMonth(year);
        if (month > max) month = max;
        List<String> months = new ArrayList<>();
        for (int m = 1; m <= max; m++) months.add(m + "月");
        monthWheel.setItems(months, month - 1, smooth);
        bindDays(smooth);
    }

    private void bindDays(boolean smooth) {
        int max = maxDay(year, month);
        if (day > max) day = max;
        List<String> days = new ArrayList<>();
        for (int d = 1; d <= max; d++) days.add(d + "日");
        dayWheel.setItems(days, day - 1, smooth);
    }

    /**
     * Only the limit year is cut short; every other year offers all twelve months.
     */
    private int maxMonth(int y) {
        return y == limitYear ? limitMonth : 12;
    }

    /**
     * Day is set to 1 before the maximum is read so a current day such as 31 cannot roll the month
     * over when the lenient Calendar resolves its fields. Example: February 2024 gives 29; with
     * limit 2024-02-10 it gives 10.
     */
    private int maxDay(int y, int m) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (y == limitYear && m == limitMonth) return Math.min(max, limitDay);
        return max;
    }

    /**
     * One scrolling column: a vertical RecyclerView with a snap helper that reports the row left
     * at the centre once scrolling stops. index is the last row set or reported; suppress holds
     * back reports while a move made by code settles.
     */
    static final class Wheel {

        interface Listener {
            void onIdle(int index);
        }

        private final RecyclerView recycler;
        private final LinearLayoutManager layout;
        private final WheelAdapter adapter;
        private Listener listener;
        private int index;
        private boolean suppress;

        /**
         * Item animations are off, so a full list swap does not animate, and nested scrolling is
         * off.
         */
        Wheel(RecyclerView recycler) {
            this.recycler = recycler;
            layout = new LinearLayoutManager(recycler.getContext());
            adapter = new WheelAdapter();
            recycler.setLayoutManager(layout);
            recycler.setAdapter(adapter);
            recycler.setItemAnimator(null);
            recycler.setHasFixedSize(true);
            recycler.setNestedScrollingEnabled(false);
            // Styles are repainted on every scroll frame and after each layout; the settled row is
            // only committed when scrolling goes idle.
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    paint();
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                    if (state == RecyclerView.SCROLL_STATE_IDLE) {
                        paint();
                        commit();
                    }
                }
            });
            recycler.addOnLayoutChangeListener(
                    (v, l, t, r, b, ol, ot, or, ob) -> paint()
            );
            new LinearSnapHelper().attachToRecyclerView(recycler);
            // Tapping a row scrolls it to the centre; suppress is not set here, so the following
            // idle reports the new row to the listener.
            adapter.setClickListener(position -> moveTo(position, true));
        }

        void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * suppress is raised first so idle events caused by stopping or replacing the list are not
         * reported. The centre is clamped into the list, e.g. 40 with 31 items gives 30, and an
         * empty list gives 0.
         */
        void setItems(List<String> items, int center, boolean smooth) {
            suppress = true;
            recycler.stopScroll();
            index = Math.max(0, Math.min(center, Math.max(0, items.size() - 1)));
            adapter.submit(items);
            boolean animated = smooth && recycler.isLaidOut();
            moveTo(index, animated);
            // A jump clears suppress on the next pass of the message loop; an animated move leaves
            // it to commit, once the wheel rests on index.
            if (!animated) recycler.post(() -> suppress = false);
        }

        /**
         * Both paths clamp the target into the list. The jump puts the row at the start edge with
         * zero offset and repaints after the next layout.
         */
        private void moveTo(int position, boolean smooth) {
            if (adapter.getItemCount() == 0) return;
            int target = Math.max(0, Math.min(position, adapter.getItemCount() - 1));
            if (!smooth) {
                layout.scrollToPositionWithOffset(target, 0);
                recycler.post(this::paint);
                return;
            }
            LinearSmoothScroller scroller = new LinearSmoothScroller(recycler.getContext()) {
                @Override
                public int calculateDtToFit(
                        int viewStart,
                        int viewEnd,
                        int boxStart,
                        int boxEnd,
                        int snapPreference
                ) {
                    // Scrolls so the row's centre meets the box's centre: a row at 100..140 in a
                    // 0..400 box gives 200 - 120 = 80.
                    int viewCenter = (viewStart + viewEnd) / 2;
                    int boxCenter = (boxStart + boxEnd) / 2;
                    return boxCenter - viewCenter;
                }
            };
            scroller.setTargetPosition(target);
            layout.startSmoothScroll(scroller);
        }

        // While a programmatic move is pending, idle events only clear the
        // suppression once the wheel rests on the expected row; otherwise a
        // newly centered row is reported to the listener.
        private void commit() {
            int nearest = alignedIndex();
            if (suppress) {
                if (nearest == index) suppress = false;
                return;
            }
            // -1 means the wheel stopped between rows; the same row is never reported twice in a
            // row.
            if (nearest < 0 || nearest == index) return;
            index = nearest;
            if (listener != null) listener.onIdle(nearest);
        }

        // Adapter position of the row closest to the wheel's center, or -1
        // when none lies within 35% of a row height of it.
        private int alignedIndex() {
            if (recycler.getChildCount() == 0) return -1;
            int wheelCenter = recycler.getHeight() / 2;
            int nearest = Integer.MAX_VALUE;
            int nearestIndex = -1;
            View nearestView = null;
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View child = recycler.getChildAt(i);
                int childCenter = (child.getTop() + child.getBottom()) / 2;
                int distance = Math.abs(childCenter - wheelCenter);
                if (distance < nearest) {
                    nearest = distance;
                    nearestView = child;
                    nearestIndex = recycler.getChildAdapterPosition(child);
                }
            }
            // With rows 40 pixels tall, a centre more than 14 pixels off the wheel's centre is not
            // counted as aligned.
            if (nearestView == null
                    || nearest > nearestView.getHeight() * 0.35f) {
                return -1;
            }
            return nearestIndex;
        }

        /**
         * Measures each label's distance from the wheel centre in row heights: under 0.45 gets the
         * centre colour in bold, under 1.45 the neighbour colour, anything further a third colour.
         * A row of height 0 counts as 2 rows away.
         */
        private void paint() {
            if (recycler.getChildCount() == 0) return;
            float wheelCenter = recycler.getHeight() / 2f;
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View child = recycler.getChildAt(i);
                if (!(child instanceof TextView)) continue;
                TextView label = (TextView) child;
                float childCenter = (child.getTop() + child.getBottom()) / 2f;
                float distance = child.getHeight() == 0
                        ? 2f
                        : Math.abs(childCenter - wheelCenter) / child.getHeight();
                int color;
                if (distance < 0.45f) {
                    color = 0xff222222;
                } else if (distance < 1.45f) {
                    color = 0xffc0c0c0;
                } else {
                    color = 0xffd8d8d8;
                }
                // Colour and typeface are set only when they differ, avoiding needless updates on
                // every scroll frame.
                if (label.getCurrentTextColor() != color) label.setTextColor(color);
                Typeface typeface = distance < 0.45f ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                if (label.getTypeface() != typeface) label.setTypeface(typeface);
            }
        }
    }

    /**
     * Plain label list for a Wheel; submit copies the given rows into its own list and redraws all
     * of them.
     */
    private static final class WheelAdapter
            extends RecyclerView.Adapter<WheelAdapter.Holder> {

        interface ClickListener {
            void onClick(int position);
        }

        private final List<String> items = new ArrayList<>();
        private ClickListener clickListener;

        private void setClickListener(ClickListener listener) {
            this.clickListener = listener;
        }

        private void submit(List<String> next) {
            items.clear();
            items.addAll(next);
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView label = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_wheel_label, parent, false);
            return new Holder(label);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Chinese.set(holder.label, items.get(position));
            // Recycled labels keep earlier styling, so each bind resets to the neighbour style;
            // paint restyles the centre row afterwards.
            holder.label.setTextColor(0xffc0c0c0);
            holder.label.setTypeface(Typeface.DEFAULT);
            holder.label.setOnClickListener(v -> {
                // The position is read at tap time, and taps that arrive while it is unknown are
                // ignored.
                int clicked = holder.getBindingAdapterPosition();
                if (clicked != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onClick(clicked);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private static final class Holder extends RecyclerView.ViewHolder {

            private final TextView label;

            private Holder(TextView label) {
                super(label);
                this.label = label;
            }
        }
    }
}
