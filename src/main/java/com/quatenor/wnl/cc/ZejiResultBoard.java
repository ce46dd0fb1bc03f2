/*
 * Drives the date-search results page. show sets the activity, verdict and theme colour and resets
 * the range to run from tomorrow to six months later; reload then rebuilds everything from that
 * state. reload refreshes the range labels, weekend marker and explanation, runs ZejiDays.search,
 * writes a count summary with the number highlighted, and replaces the day rows. Tapping the start
 * or end field opens a date picker whose callback updates the range and reloads, the weekend
 * control toggles the filter and reloads, and tapping a row reports its date to the DayListener.
 * Because reload and the pickers read start and end, show has to run before any control is used.
 */
package com.quatenor.wnl.cc;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nlf.calendar.Solar;

import java.util.List;

/** Owns the range/filter controls and dynamic day rows of the result screen. */
public final class ZejiResultBoard {
    /**
     * Receives the solar date of a tapped result row.
     */
    public interface DayListener { void onDay(int year, int month, int day); }

    /**
     * DATE_RED marks dates, the count and the bell; MUTED is the grey of secondary lines and of
     * the empty-range message.
     */
    private static final int DATE_RED = 0xffda301e, MUTED = 0xff888888;
    private final View page;
    private final TextView startText, endText, explainText, countText;
    private final View weekendMark;
    private final LinearLayout days;
    private final float density;
    private DayListener dayListener;
    private String name = "";
    private boolean suitable = true, weekendOnly;
    /**
     * Only the filled weekend marker uses this colour; rows keep DATE_RED whatever colour show
     * receives.
     */
    private int themeColor = DATE_RED;
    /**
     * Null until show runs; after that the pickers keep end on or after start.
     */
    private Solar start, end;

    /**
     * Looks up each child view once by id and wires the three controls; nothing is drawn until
     * show runs.
     */
    public ZejiResultBoard(View page) {
        this.page = page;
        startText = page.findViewById(R.id.zejiStartText);
        endText = page.findViewById(R.id.zejiEndText);
        weekendMark = page.findViewById(R.id.zejiWeekendMark);
        explainText = page.findViewById(R.id.zejiExplain);
        countText = page.findViewById(R.id.zejiCount);
        days = page.findViewById(R.id.zejiDays);
        density = page.getResources().getDisplayMetrics().density;

        page.findViewById(R.id.zejiStart).setOnClickListener(v -> pickStart());
        page.findViewById(R.id.zejiEnd).setOnClickListener(v -> pickEnd());
        // Flips the filter and redraws; the filter stays set until the next show, which clears it.
        page.findViewById(R.id.zejiWeekend).setOnClickListener(v -> {
            weekendOnly = !weekendOnly; reload();
        });
    }

    public void setDayListener(DayListener l) { dayListener = l; }
    /**
     * Skips the redraw before show, when there is no range to render.
     */
    public void refreshLanguage() { if (start != null) reload(); }

    public void show(String item, boolean good, int color) {
        // new Solar() is today, so the default range begins tomorrow.
        name = item; suitable = good; themeColor = color; start = new Solar().next(1);
        end = ZejiDays.plusMonths(start, 6); weekendOnly = false;
        reload();
        // Returns a scrollable page to the top, so a new search starts at its summary.
        if (page instanceof ScrollView) page.scrollTo(0, 0);
    }

    private void reload() {
        Chinese.set(startText, ZejiDays.rangeText(start));
        Chinese.set(endText, ZejiDays.rangeText(end));
        paintWeekend();
        Chinese.set(explainText, ZejiDays.explain(name, suitable));

        // A fresh today is passed on every reload, so daysLater stays current even if the page
        // stays open past midnight.
        List<ZejiDays.Hit> result = ZejiDays.search(name, suitable, start, end, weekendOnly, new Solar());
        String pre = Chinese.text((suitable ? "近期宜" : "近期忌") + name + "的日子共有 ");
        String num = String.valueOf(result.size());
        String post = Chinese.text(" 天");
        SpannableString summary = new SpannableString(pre + num + post);
        // The span starts after the already converted prefix, so it covers exactly the digits even
        // if conversion changes the prefix length; with a 12-character prefix and 37 hits it spans
        // indices 12 to 14.
        int i = pre.length();
        summary.setSpan(new ForegroundColorSpan(DATE_RED), i, i + num.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        summary.setSpan(new StyleSpan(Typeface.BOLD), i, i + num.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        countText.setText(summary);

        // Clears earlier rows so that repeated reloads replace the list rather than append to it.
        days.removeAllViews();
        if (result.isEmpty()) {
            TextView empty = new TextView(page.getContext());
            Chinese.set(empty, "该范围内没有合适的日子");
            empty.setTextColor(MUTED); empty.setTextSize(14); empty.setPadding(0, dp(18), 0, 0);
            days.addView(empty);
        } else {
            for (ZejiDays.Hit h : result) days.addView(row(h));
        }
    }

    /**
     * Builds a three-part row: an unfilled dot, a column of four text lines, and a bell above the
     * relative day count.
     */
    private View row(ZejiDays.Hit h) {
        LinearLayout row = new LinearLayout(page.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(14), 0, dp(6));
        View dot = new View(page.getContext());
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        dotParams.setMarginEnd(dp(10)); dot.setLayoutParams(dotParams); dot.setBackground(circle(false));
        row.addView(dot);

        LinearLayout text = new LinearLayout(page.getContext());
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take whatever width the dot and the right
        // column leave.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addDetail(text, line(h.headline, DATE_RED, 16, true));
        addDetail(text, line(h.ganZhi, MUTED, 13, false));
        addDetail(text, line(h.duty, MUTED, 13, false));
        addDetail(text, line(h.star, MUTED, 13, false));
        row.addView(text);

        LinearLayout right = new LinearLayout(page.getContext());
        right.setOrientation(LinearLayout.VERTICAL); right.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMarginStart(dp(8)); right.setLayoutParams(rp);
        ImageView bell = new ImageView(page.getContext());
        bell.setImageResource(R.drawable.ic_bell);
        bell.setImageTintList(ColorStateList.valueOf(DATE_RED));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(18), dp(18));
        bp.gravity = Gravity.CENTER_HORIZONTAL; bell.setLayoutParams(bp);
        right.addView(bell);
        addLater(right, h.daysLater);
        row.addView(right);

        TypedValue tv = new TypedValue();
        // Resolving the theme's selectable background gives the row the platform's pressed
        // feedback.
        page.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        row.setBackgroundResource(tv.resourceId);
        // The listener is read at tap time, so one set after the rows were built still receives
        // the taps.
        row.setOnClickListener(v -> { if (dayListener != null) dayListener.onDay(h.year, h.month, h.day); });
        return row;
    }

    private TextView line(String value, int color, int sp, boolean bold) {
        TextView t = new TextView(page.getContext());
        Chinese.set(t, value); t.setTextColor(color); t.setTextSize(sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(1), 0, dp(1));
        return t;
    }

    private void addDetail(LinearLayout parent, TextView v) {
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(v);
    }

    private void addLater(LinearLayout parent, int days) {
        // Example: 0 gives 今天, 3 gives 3天后 and -2 gives 2天前; negative values appear when start is
        // picked before today.
        String value = days == 0 ? "今天" : Math.abs(days) + (days > 0 ? "天后" : "天前");
        TextView t = line(value, DATE_RED, 13, false); t.setSingleLine(true); t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(t);
    }

    private void paintWeekend() { weekendMark.setBackground(circle(weekendOnly)); }
    /**
     * On fills and strokes the circle with the theme colour; off is a transparent circle with a
     * light grey ring, which is how every row dot is drawn.
     */
    private GradientDrawable circle(boolean on) {
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL);
        if (on) { d.setColor(themeColor); d.setStroke(dp(1), themeColor); }
        else { d.setColor(Color.TRANSPARENT); d.setStroke(dp(1), 0xffc8c8c8); }
        return d;
    }

    /**
     * The page must belong to an Activity context or the cast fails. If the new start passes end,
     * end moves to it, so the range never inverts and search always gets end on or after start.
     */
    private void pickStart() {
        DatePickerSheet.show((Activity) page.getContext(), start.getYear(), start.getMonth(), start.getDay(),
                (y, m, d) -> { start = new Solar(y, m, d); if (end.subtract(start) < 0) end = start; reload(); });
    }
    /**
     * Mirror of pickStart: an end picked before start pulls start back to it.
     */
    private void pickEnd() {
        DatePickerSheet.show((Activity) page.getContext(), end.getYear(), end.getMonth(), end.getDay(),
                (y, m, d) -> { end = new Solar(y, m, d); if (end.subtract(start) < 0) start = end; reload(); });
    }
    /**
     * Converts dp to pixels with rounding; at density 2.5, dp(18) is 45 px.
     */
    private int dp(int value) { return Math.round(value * density); }
}
