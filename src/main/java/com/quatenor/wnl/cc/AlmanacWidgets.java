/*
 * Fills the almanac widget layouts for today through the Sink interface, so the same binding code
 * drives real home screen widgets (RemoteSink over RemoteViews) and the in-app samples (ViewSink
 * over inflated views). apply sends calendar layouts to CalendarWidgets. For the rest it re-reads
 * preferences, builds today's AlmanacDay and binds the full, compact or small variant. fill builds
 * the sample gallery: each card inflates a layout, fills it through apply, and reports taps
 * through Pick. ensureYear loads the year's holidays, then refreshes the widgets and any gallery
 * runnable registered with setGallery.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Almanac home screen widgets: one layout per size, filled through {@link Sink},
 * shared between the real widgets and the in-app samples.
 */
final class AlmanacWidgets {

    private AlmanacWidgets() {}

    /**
     * Write-only target keyed by view id. paint sets a plain ARGB background colour, while
     * background takes a drawable resource id. visible switches between VISIBLE and GONE. The
     * binders only ever call these methods, so the same code works for any implementation.
     */
    interface Sink {
        void text(int id, String value);
        void color(int id, int argb);
        void paint(int id, int argb);
        void background(int id, int drawable);
        void visible(int id, boolean visible);
        void image(int id, Bitmap bitmap);
    }

    /** Called when a sample widget is tapped. */
    interface Pick {
        /**
         * Receives the DayWidgets class passed with the tapped sample, from either the card or its
         * caption.
         */
        void onPick(Class<?> host);
    }

    /** Refresh of the sample page, run when the holiday table is loaded. */
    private static Runnable gallery;

    /**
     * Stored in a static field and read each time a holiday load completes; passing null stops the
     * gallery refreshes.
     */
    static void setGallery(Runnable refresh) {
        gallery = refresh;
    }

    /** Loads the current year's holidays, then refreshes the widgets and the samples. */
    static void ensureYear(Context context) {
        // Runs first so that YearHolidays has the current region before the load starts.
        prepare(context);
        // The year comes from a new Solar, which is today's date.
        YearHolidays.load(new Solar().getYear(), () -> {
            DayWidgets.refresh(context);
            // Copied to a local first, so the null check and the run use the same value even if
            // setGallery changes the field in between.
            Runnable g = gallery;
            if (g != null) g.run();
        });
    }

    static void fill(Context context, LinearLayout row, Pick pick) {
        // Clearing first keeps repeated calls from stacking duplicate samples. Each sample is
        // inflated and filled at once, so it shows the day on which fill ran.
        row.removeAllViews();
        // The two small samples share a row; every other sample takes its own row.
        addPair(context, row, pick,
                R.layout.widget_almanac_small, DayWidgets.AlmanacSmall.class,
                R.layout.widget_calendar_banner, DayWidgets.CalendarBanner.class);
        // A width of 0 means the card fills the row; heights are in dp and scaled by density, e.g.
        // 195 dp at density 2.0 gives 390 px.
        add(context, row, pick, R.layout.widget_almanac_compact,
                DayWidgets.AlmanacCompact.class, 0, 195);
        add(context, row, pick, R.layout.widget_calendar_month,
                DayWidgets.CalendarMonth.class, 0, 200);
        add(context, row, pick, R.layout.widget_calendar_week,
                DayWidgets.CalendarWeek.class, 0, 230);
        add(context, row, pick, R.layout.widget_almanac_full,
                DayWidgets.AlmanacFull.class, 0, 419);
        add(context, row, pick, R.layout.widget_calendar_large,
                DayWidgets.CalendarLarge.class, 0, 419);
    }

    /** Fill a layout variant for today. */
    static void apply(Context context, Sink w, int layout) {
        // Calendar layouts are handled entirely elsewhere; everything below serves the almanac
        // layouts only.
        if (CalendarWidgets.handles(layout)) {
            CalendarWidgets.apply(context, w, layout);
            return;
        }
        // Re-read the script and holiday region preferences before drawing.
        prepare(context);
        Solar solar = new Solar();
        Lunar lunar = solar.getLunar();
        // AlmanacDay supplies the fields that are read directly, such as the workday flag, the
        // almanac terms and the hour labels. The Lunar object is passed on for the values queried
        // from it on demand.
        AlmanacDay day = AlmanacDay.from(solar);

        // Workdays are drawn green, all other days red.
        int accent = ContextCompat.getColor(context,
                day.workday ? R.color.work_green : R.color.holiday_red);
        boolean rest = !day.workday;

        w.background(R.id.widgetCard, R.drawable.bg_widget_sheet);
        w.background(R.id.widgetInner, rest ? R.drawable.bg_widget_inner_red
                                            : R.drawable.bg_widget_inner_green);

        // Full and compact share the top rule, header and badge. Any other layout id falls through
        // to the small variant, which draws neither the header nor the badge.
        if (layout == R.layout.widget_almanac_full) {
            w.paint(R.id.ruleTop, accent);
            header(w, day, accent);
            badge(w, day);
            bindFull(context, w, day, lunar, accent, rest);
        } else if (layout == R.layout.widget_almanac_compact) {
            w.paint(R.id.ruleTop, accent);
            header(w, day, accent);
            badge(w, day);
            bindCompact(w, day, accent, rest);
        } else {
            bindSmall(w, day, lunar, accent);
        }
    }

    static void prepare(Context context) {
        // Reads the private "mine" preferences. When a key is absent, the script setting is false
        // and the holiday region is "cn". Both ensureYear and apply call this, so a changed
        // setting takes effect on the next refresh.
        SharedPreferences prefs = context.getSharedPreferences("mine", Context.MODE_PRIVATE);
        Chinese.setEnabled(prefs.getBoolean("traditional", false));
        YearHolidays.setRegion(prefs.getString("holiday_region", "cn"));
    }

    /** Year, English month and Chinese month in the accent colour. */
    private static void header(Sink w, AlmanacDay day, int accent) {
        w.text(R.id.yearText, String.valueOf(day.year));
        w.text(R.id.monthEnText, day.monthEn);
        w.text(R.id.monthText, day.month + "月");
        w.color(R.id.yearText, accent);
        w.color(R.id.monthEnText, accent);
        w.color(R.id.monthText, accent);
    }

    /** The 休/班 badge: hidden when the day has no holiday mark, 休 on a rest day, 班 otherwise. */
    private static void badge(Sink w, AlmanacDay day) {
        // Marks come from the loaded holiday table for this region. Only REST gives 休; any other
        // mark except NONE gives 班.
        int mark = YearHolidays.mark(day.year, day.month, day.day);
        if (mark == YearHolidays.NONE) {
            // GONE rather than INVISIBLE, so the hidden badge takes no room in the layout.
            w.visible(R.id.badgeText, false);
            return;
        }
        boolean isRest = mark == YearHolidays.REST;
        w.visible(R.id.badgeText, true);
        w.text(R.id.badgeText, isRest ? "休" : "班");
        w.color(R.id.badgeText, isRest ? CalendarBoard.COLOR_RED : CalendarBoard.COLOR_GREEN);
        w.background(R.id.badgeText, isRest ? R.drawable.bg_widget_rest : R.drawable.bg_widget_ban);
    }

    /** Small variant: date, lunar date and weekday. */
    private static void bindSmall(Sink w, AlmanacDay day, Lunar lunar, int accent) {
        w.text(R.id.yearText, String.valueOf(day.year));
        w.text(R.id.monthText, day.month + "月");
        w.text(R.id.dayText, String.valueOf(day.day));
        // Lunar month name, then 月, then the lunar day name, e.g. a month name and a day name
        // joined around 月.
        w.text(R.id.lunarText, lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());
        w.text(R.id.weekText, "星期" + lunar.getWeekInChinese());
        w.color(R.id.yearText, accent);
        w.color(R.id.monthText, accent);
        w.color(R.id.dayText, accent);
        w.color(R.id.lunarText, accent);
        w.color(R.id.weekText, accent);
    }

    /** Compact variant: day number with the 宜/忌 lines. */
    private static void bindCompact(Sink w, AlmanacDay day, int accent, boolean rest) {
        w.text(R.id.dayText, String.valueOf(day.day));
        w.color(R.id.dayText, accent);
        // The seal characters are set on every bind, because the sample path and the RemoteViews
        // path both start from the bare layout.
        w.text(R.id.yiMark, "宜");
        w.text(R.id.jiMark, "忌");
        w.text(R.id.yiText, day.yi);
        w.text(R.id.jiText, day.ji);
        // The seals are red on rest days and green on workdays.
        int seal = rest ? R.drawable.bg_widget_seal_red : R.drawable.bg_widget_seal_green;
        w.background(R.id.yiMark, seal);
        w.background(R.id.jiMark, seal);
        w.color(R.id.yiMark, 0xFFFFFFFF);
        w.color(R.id.jiMark, 0xFFFFFFFF);
        w.paint(R.id.ruleDay, accent);
        w.color(R.id.yiText, accent);
        w.color(R.id.jiText, accent);
    }

    /** Full variant: the complete almanac page for the day. */
    private static void bindFull(Context context, Sink w, AlmanacDay day, Lunar lunar,
                                 int accent, boolean rest) {
        // Left column, written vertically.
        w.text(R.id.lunarText, vertical(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese()));
        w.text(R.id.weekText, vertical("星期" + lunar.getWeekInChinese()));
        w.text(R.id.yearGzText, vertical(lunar.getYearInGanZhi() + lunar.getYearShengXiao() + "年"));
        w.text(R.id.dayGzText, vertical(lunar.getMonthInGanZhi() + "月" + lunar.getDayInGanZhi() + "日"));
        // Shown explicitly, so this variant always displays the day's ganzhi column.
        w.visible(R.id.dayGzText, true);
        // Day number with the festival, or else the solar term.
        w.text(R.id.dayText, String.valueOf(day.day));
        // A festival takes precedence over the solar term. When both are empty the label is
        // hidden, but its text is still cleared.
        String festival = day.festival.isEmpty() ? day.jieQi : day.festival;
        w.visible(R.id.festivalText, !festival.isEmpty());
        w.text(R.id.festivalText, festival);

        // Hour row: the current two-hour period is highlighted, today only.
        int now = currentHourIndex(day);
        int nowFill = rest ? R.drawable.bg_widget_hour_red : R.drawable.bg_widget_hour_green;
        // Needs day.hourLabels to hold at least as many entries as HOURS, which has twelve.
        for (int i = 0; i < HOURS.length; i++) {
            w.text(HOURS[i], hourLines(day.hourLabels[i]));
            if (i == now) {
                w.color(HOURS[i], 0xFFFFFFFF);
                w.background(HOURS[i], nowFill);
            } else {
                w.color(HOURS[i], accent);
                w.background(HOURS[i], R.drawable.bg_widget_clear);
            }
        }

        w.text(R.id.yiTitle, "宜");
        w.text(R.id.jiTitle, "忌");
        w.text(R.id.yiTerms, termBlock(day.yi));
        w.text(R.id.jiTerms, termBlock(day.ji));

        w.text(R.id.godText, gods(day, lunar));

        w.text(R.id.chongTitle, "冲煞");
        w.text(R.id.chongText, lunar.getDayShengXiao() + "日冲" + lunar.getDayChongShengXiao()
                + "煞" + lunar.getDaySha());
        // asset yields null when the file cannot be opened or decoded, and both sinks then hide
        // the image view.
        w.image(R.id.chongImage, asset(context, day.chongAsset()));

        w.text(R.id.taiTitle, "胎神占方");
        w.text(R.id.taiText, day.tai);
        w.text(R.id.wuXingLabel, "五行日");
        w.text(R.id.naYinText, day.naYin);

        w.text(R.id.jiShenTitle, "吉神宜趋");
        w.text(R.id.jiShenText, day.jiShen);
        w.text(R.id.pengTitle, "彭祖百忌");
        w.text(R.id.pengText, day.pengZuGan + "\n" + day.pengZuZhi);
        w.text(R.id.xiongTitle, "凶煞宜忌");
        w.text(R.id.xiongText, day.xiongSha);

        int seal = rest ? R.drawable.bg_widget_seal_red : R.drawable.bg_widget_seal_green;
        w.background(R.id.detailBox, rest ? R.drawable.bg_widget_box_red : R.drawable.bg_widget_box_green);
        w.background(R.id.yiTitle, seal);
        w.background(R.id.jiTitle, seal);

        // All text of the card takes the accent colour.
        int[] detail = {
                R.id.lunarText, R.id.weekText, R.id.yearGzText, R.id.dayGzText,
                R.id.dayText, R.id.festivalText, R.id.yiTerms, R.id.jiTerms,
                R.id.godText, R.id.chongTitle, R.id.chongText, R.id.taiTitle,
                R.id.taiText, R.id.wuXingLabel, R.id.naYinText, R.id.jiShenTitle,
                R.id.jiShenText, R.id.pengTitle, R.id.pengText, R.id.xiongTitle, R.id.xiongText,
        };
        // Runs after every text is set; the colour does not depend on the text order.
        for (int id : detail) w.color(id, accent);
        // …except the 宜 / 忌 seals, which stay white.
        w.color(R.id.yiTitle, 0xFFFFFFFF);
        // Set after the loop. Any seal that also appeared in the detail list would keep white,
        // because this call comes last.
        w.color(R.id.jiTitle, 0xFFFFFFFF);

        int[] rules = {R.id.ruleTop, R.id.ruleHour, R.id.ruleYi, R.id.ruleJi,
                R.id.ruleChongLeft, R.id.ruleChongRight, R.id.ruleFoot,
                R.id.ruleSplit1, R.id.ruleSplit2};
        for (int id : rules) {
            // ruleTop is skipped here; apply has already painted it with the same accent before
            // calling bindFull.
            if (id != R.id.ruleTop) w.paint(id, accent);
        }
    }

    /**
     * Twelve cell ids in period order. Index i shows hourLabels[i], and currentHourIndex uses the
     * same indexing.
     */
    private static final int[] HOURS = {
            R.id.hour0, R.id.hour1, R.id.hour2, R.id.hour3, R.id.hour4, R.id.hour5,
            R.id.hour6, R.id.hour7, R.id.hour8, R.id.hour9, R.id.hour10, R.id.hour11,
    };

    /**
     * Five lines: wealth, joy and fortune directions from AlmanacDay, then the yang and yin noble
     * directions asked from Lunar.
     */
    private static String gods(AlmanacDay day, Lunar lunar) {
        return "财神 " + day.cai + "\n"
                + "喜神 " + day.xi + "\n"
                + "福神 " + day.fu + "\n"
                + "阳贵 " + lunar.getDayPositionYangGuiDesc() + "\n"
                + "阴贵 " + lunar.getDayPositionYinGuiDesc();
    }

    /** Up to three characters of the label, one per line; empty for labels shorter than two. */
    private static String hourLines(String label) {
        // Null or one-character labels leave the cell blank. Longer labels are cut to three
        // characters, e.g. "abcd" becomes "a\nb\nc".
        if (label == null || label.length() < 2) return "";
        StringBuilder sb = new StringBuilder();
        int max = Math.min(3, label.length());
        for (int i = 0; i < max; i++) {
            if (i > 0) sb.append('\n');
            sb.append(label.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Index of the current two-hour period (0 starts at 23:00), or -1 when the
     * day shown is not today.
     */
    private static int currentHourIndex(AlmanacDay day) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1 to compare with day.month.
        if (now.get(Calendar.YEAR) != day.year
                || now.get(Calendar.MONTH) + 1 != day.month
                || now.get(Calendar.DATE) != day.day) return -1;
        // Periods start at odd hours. At 23:xx the result is (23+1)/2 = 12, and 12 % 12 gives 0.
        // At 00:xx it is (0+1)/2 = 0, at 01:xx it is 1, and at 13:xx it is 7.
        return ((now.get(Calendar.HOUR_OF_DAY) + 1) / 2) % 12;
    }

    /**
     * Lays out space-separated terms: short terms two to a line, terms of three
     * or more characters one per line below them.
     */
    private static String termBlock(String joined) {
        // Empty input and the single term 无 both yield an empty block.
        if (joined == null || joined.isEmpty() || "无".equals(joined)) return "";
        StringBuilder terms = new StringBuilder();
        StringBuilder notes = new StringBuilder();
        String pending = null;
        // Splitting on one space gives empty tokens where spaces repeat; the check below skips
        // them.
        for (String term : joined.split(" ")) {
            if (term.isEmpty()) continue;
            // Terms of three or more characters go to the notes, one per line, whatever their
            // position among the short terms.
            if (term.length() >= 3) {
                if (notes.length() > 0) notes.append('\n');
                notes.append(term);
                continue;
            }
            // pending holds the first term of a pair until a second short term arrives.
            if (pending == null) { pending = term; continue; }
            if (terms.length() > 0) terms.append('\n');
            terms.append(pending).append(' ').append(term);
            pending = null;
        }
        // An odd number of short terms leaves the last one on a line of its own. For example, "a b
        // cde f" gives "a b\nf\ncde".
        if (pending != null) {
            if (terms.length() > 0) terms.append('\n');
            terms.append(pending);
        }
        if (terms.length() == 0) return notes.toString();
        if (notes.length() == 0) return terms.toString();
        return terms.append('\n').append(notes).toString();
    }

    /**
     * Puts one char per line for the vertically written columns; an empty string stays empty.
     */
    private static String vertical(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    private static Bitmap asset(Context context, String path) {
        // try-with-resources closes the asset stream after decoding. A missing file returns null
        // instead of throwing.
        try (InputStream is = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        }
    }

    /** Two small cards side by side; an empty slot keeps the left card at half width. */
    private static void addPair(Context context, LinearLayout row, Pick pick, int leftLayout,
            Class<?> leftHost, int rightLayout, Class<?> rightHost) {
        LinearLayout pair = new LinearLayout(context);
        pair.setOrientation(LinearLayout.HORIZONTAL);
        pair.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pair.addView(smallColumn(context, pick, leftLayout, leftHost));
        // With no right sample, a weighted empty view takes the second half, so the left column
        // keeps half the width.
        if (rightHost != null) {
            pair.addView(smallColumn(context, pick, rightLayout, rightHost));
        } else {
            View pad = new View(context);
            // Weight 1, like each column's weight, so the two slots split the row equally.
            pad.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
            pair.addView(pad);
        }
        row.addView(pair);
    }

    private static LinearLayout smallColumn(Context context, Pick pick, int layout, Class<?> host) {
        // The margins and card size are in dp, scaled by density. At density 3.0 the card is 504
        // by 588 px, with an 18 px margin on each side.
        float d = context.getResources().getDisplayMetrics().density;
        int gap = Math.round(6 * d);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        colLp.setMarginStart(gap);
        colLp.setMarginEnd(gap);
        column.setLayoutParams(colLp);
        FrameLayout card = card(context, layout,
                Math.round(168 * d), Math.round(196 * d));
        column.addView(card);
        TextView heading = caption(context, d);
        column.addView(heading);
        // One listener serves both the card and its caption, so a tap on either reports the same
        // host.
        View.OnClickListener click = v -> pick.onPick(host);
        card.setOnClickListener(click);
        heading.setOnClickListener(click);
        return column;
    }

    private static void add(Context context, LinearLayout row, Pick pick, int layout,
                            Class<?> host, int widthDp, int heightDp) {
        float d = context.getResources().getDisplayMetrics().density;
        int height = Math.round(heightDp * d);
        // A width of 0 or less gives a full-width card. A positive width sets a fixed size and is
        // centred by the gravity below; every call in fill passes 0.
        int width = widthDp <= 0
                ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(widthDp * d);
        FrameLayout card = card(context, layout, width, height);
        // The cast holds because card always sets LinearLayout.LayoutParams.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
        if (widthDp > 0) lp.gravity = Gravity.CENTER_HORIZONTAL;
        row.addView(card);
        TextView heading = caption(context, d);
        row.addView(heading);
        View.OnClickListener click = v -> pick.onPick(host);
        card.setOnClickListener(click);
        heading.setOnClickListener(click);
    }

    private static FrameLayout card(Context context, int layout, int widthPx, int heightPx) {
        FrameLayout card = new FrameLayout(context);
        card.setLayoutParams(new LinearLayout.LayoutParams(widthPx, heightPx));
        // Inflated without a parent, so the layout root's own layout params are dropped. The
        // FrameLayout params below make it fill the fixed-size card.
        View inner = View.inflate(context, layout, null);
        card.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The sample is filled by the same apply that fills the real widget, drawing through a
        // ViewSink.
        apply(context, new ViewSink(inner), layout);
        return card;
    }

    private static TextView caption(Context context, float d) {
        TextView heading = new TextView(context);
        // Every caption shows the same splash_name string, set through Chinese.set so that it
        // follows the script setting.
        Chinese.set(heading, context.getString(R.string.splash_name));
        heading.setGravity(Gravity.CENTER);
        heading.setTextColor(0xFF666666);
        // The single-argument setTextSize takes scaled pixels, so the caption follows the user's
        // font scale.
        heading.setTextSize(13);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = Math.round(6 * d);
        labelLp.bottomMargin = Math.round(18 * d);
        heading.setLayoutParams(labelLp);
        return heading;
    }

    /** Drives a RemoteViews. */
    static final class RemoteSink implements Sink {
        private final RemoteViews v;
        RemoteSink(RemoteViews v) { this.v = v; }
        /**
         * Text passes through Chinese.text here, while ViewSink uses Chinese.set; both paths apply
         * the script setting.
         */
        public void text(int id, String value) { v.setTextViewText(id, Chinese.text(value)); }
        public void color(int id, int argb) { v.setTextColor(id, argb); }
        /**
         * RemoteViews calls these methods by name on the target view, so the strings must match
         * View's setBackgroundColor and setBackgroundResource.
         */
        public void paint(int id, int argb) { v.setInt(id, "setBackgroundColor", argb); }
        public void background(int id, int res) { v.setInt(id, "setBackgroundResource", res); }
        public void visible(int id, boolean show) {
            v.setViewVisibility(id, show ? View.VISIBLE : View.GONE);
        }
        public void image(int id, Bitmap bitmap) {
            // A null bitmap hides the image instead of leaving an earlier one in place.
            if (bitmap == null) v.setViewVisibility(id, View.GONE);
            else {
                v.setViewVisibility(id, View.VISIBLE);
                v.setImageViewBitmap(id, bitmap);
            }
        }
    }

    /** Drives an inflated View (the in-app samples). */
    static final class ViewSink implements Sink {
        private final View root;
        ViewSink(View root) { this.root = root; }
        public void text(int id, String value) {
            // Every call looks the view up again. An id that is missing from the inflated layout
            // is skipped, so layouts may leave out views the binders write.
            TextView view = root.findViewById(id);
            if (view != null) Chinese.set(view, value);
        }
        public void color(int id, int argb) {
            TextView view = root.findViewById(id);
            if (view != null) view.setTextColor(argb);
        }
        public void paint(int id, int argb) {
            View view = root.findViewById(id);
            if (view != null) view.setBackgroundColor(argb);
        }
        public void background(int id, int res) {
            View view = root.findViewById(id);
            if (view != null) view.setBackgroundResource(res);
        }
        public void visible(int id, boolean show) {
            View view = root.findViewById(id);
            if (view != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        public void image(int id, Bitmap bitmap) {
            ImageView view = root.findViewById(id);
            if (view == null) return;
            // Mirrors RemoteSink: a null bitmap hides the view, and a bitmap makes it visible
            // before setting it.
            if (bitmap == null) view.setVisibility(View.GONE);
            else {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(bitmap);
            }
        }
    }
}
