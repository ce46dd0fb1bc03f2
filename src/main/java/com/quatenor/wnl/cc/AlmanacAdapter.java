/*
 * Shows a scrollable almanac with one page per adapter position, up to AlmanacDay.COUNT pages.
 * onBindViewHolder turns a position into an AlmanacDay through AlmanacDay.at and AlmanacDay.from,
 * and Holder.bind copies that day into views found or built once in the Holder constructor. bind
 * also recolours every tagged descendant with a workday or holiday accent and marks the current
 * two-hour slot when the page is today. It loads the four pictures through the AssetImages bitmap
 * cache. The holder records the date it last bound, so a late holiday-data callback can tell
 * whether the holder still shows that date.
 */
package com.quatenor.wnl.cc;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

final class AlmanacAdapter extends RecyclerView.Adapter<AlmanacAdapter.Holder> {

    /**
     * Stable ids let RecyclerView match items across data changes; getItemId supplies them as the
     * position itself.
     */
    AlmanacAdapter() { setHasStableIds(true); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.page_almanac, parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        // Nothing is kept per position: each bind recomputes the day from the position, so
        // scrolling back to a page rebuilds its data.
        holder.bind(AlmanacDay.from(AlmanacDay.at(position)));
    }

    @Override public int getItemCount() { return AlmanacDay.COUNT; }
    @Override public long getItemId(int position) { return position; }

    /**
     * Holds the views of one page, plus 12 hour labels and 12 shi-chen rows built in code, because
     * the layout does not provide those children itself.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView yearText;
        private final TextView monthEnText;
        private final TextView monthSizeText;
        private final TextView dayText;
        private final TextView festivalText;
        private final TextView jieQiText;
        private final TextView badgeText;
        private final ImageView constellationImage;
        private final TextView constellationText;
        private final TextView weekEnText;
        private final TextView weekCnText;
        private final TextView lunarMonthText;
        private final TextView lunarDayText;
        private final ImageView chongImage;
        private final TextView chongText;
        private final ImageView zodiacImage;
        private final ImageView baguaImage;
        private final TextView liuYaoText;
        private final TextView zhiShenText;
        private final TextView yiText;
        private final TextView jiText;
        private final TextView jiShenText;
        private final TextView xiongText;
        private final TextView fuText;
        private final TextView caiText;
        private final TextView xiText;
        private final LinearLayout jianChuLabel;
        private final LinearLayout zhiXingColumn;
        private final TextView taiText;
        private final TextView pengZuText;
        private final TextView wuXingText;
        private final LinearLayout xiuNameColumn;
        private final LinearLayout xiuDetailColumn;
        private final TextView[] hours = new TextView[12];
        private final TextView shiChenTitle;
        private final ShiRow[] shiRows = new ShiRow[12];
        /**
         * Stroke width in pixels for the outlined backgrounds made by box.
         */
        private final int rulePx;
        /**
         * The date last passed to bind; -1 until the first bind. The holiday callback compares
         * against these fields to skip stale updates.
         */
        private int boundYear = -1, boundMonth = -1, boundDay = -1;

        Holder(View view) {
            super(view);
            yearText = view.findViewById(R.id.yearText);
            monthEnText = view.findViewById(R.id.monthEnText);
            monthSizeText = view.findViewById(R.id.monthSizeText);
            dayText = view.findViewById(R.id.dayText);
            festivalText = view.findViewById(R.id.festivalText);
            jieQiText = view.findViewById(R.id.jieQiText);
            badgeText = view.findViewById(R.id.badgeText);
            constellationImage = view.findViewById(R.id.constellationImage);
            constellationText = view.findViewById(R.id.constellationText);
            weekEnText = view.findViewById(R.id.weekEnText);
            weekCnText = view.findViewById(R.id.weekCnText);
            lunarMonthText = view.findViewById(R.id.lunarMonthText);
            lunarDayText = view.findViewById(R.id.lunarDayText);
            chongImage = view.findViewById(R.id.chongImage);
            chongText = view.findViewById(R.id.chongText);
            zodiacImage = view.findViewById(R.id.zodiacImage);
            baguaImage = view.findViewById(R.id.baguaImage);
            liuYaoText = view.findViewById(R.id.liuYaoText);
            zhiShenText = view.findViewById(R.id.zhiShenText);
            yiText = view.findViewById(R.id.yiText);
            jiText = view.findViewById(R.id.jiText);
            jiShenText = view.findViewById(R.id.jiShenText);
            xiongText = view.findViewById(R.id.xiongText);
            fuText = view.findViewById(R.id.fuText);
            caiText = view.findViewById(R.id.caiText);
            xiText = view.findViewById(R.id.xiText);
            jianChuLabel = view.findViewById(R.id.jianChuLabel);
            zhiXingColumn = view.findViewById(R.id.zhiXingColumn);
            taiText = view.findViewById(R.id.taiText);
            pengZuText = view.findViewById(R.id.pengZuText);
            wuXingText = view.findViewById(R.id.wuXingText);
            xiuNameColumn = view.findViewById(R.id.xiuNameColumn);
            xiuDetailColumn = view.findViewById(R.id.xiuDetailColumn);
            // Roughly one density-independent pixel, never below 1: density 0.75 rounds to 1 and
            // 2.625 rounds to 3.
            rulePx = Math.max(1,
                    Math.round(view.getResources().getDisplayMetrics().density));

            LinearLayout hourRow = view.findViewById(R.id.hourRow);
            // Zero width with weight 1 splits the row evenly among the 12 labels, whatever their
            // text.
            for (int i = 0; i < hours.length; i++) {
                TextView tv = new TextView(view.getContext());
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setIncludeFontPadding(false);
                tv.setLineSpacing(0f, 0.9f);
                tv.setTextSize(11f);
                hourRow.addView(tv);
                hours[i] = tv;
            }
            shiChenTitle = view.findViewById(R.id.shiChenTitle);
            LinearLayout shiChenList = view.findViewById(R.id.shiChenList);
            LayoutInflater shiInflater = LayoutInflater.from(view.getContext());
            for (int i = 0; i < shiRows.length; i++) {
                View row = shiInflater.inflate(R.layout.item_shi_chen, shiChenList, false);
                shiRows[i] = new ShiRow(row);
                shiChenList.addView(row);
            }
            // Only the last of the 12 rows loses its divider; rows are never added or removed
            // later, so this holds for the holder's lifetime.
            shiRows[shiRows.length - 1].hideDivider();
        }

        /**
         * Order matters here. Texts are set first, applyTheme then recolours the whole tree, and
         * markCurrentHour runs after applyTheme. applyTheme gives untagged TextViews such as the
         * hour labels the accent colour, which would overwrite an earlier highlight. That same
         * recolouring also clears the previous page's highlight on a reused holder.
         */
        void bind(AlmanacDay d) {
            Chinese.set(yearText, String.valueOf(d.year));
            Chinese.set(monthEnText, d.monthEn);
            Chinese.set(monthSizeText, d.monthSize);
            Chinese.set(dayText, String.valueOf(d.day));

            // Empty strings hide the view instead of showing a blank line. VISIBLE is set again
            // explicitly because a reused holder may have hidden the view for an earlier day.
            if (d.festival.isEmpty()) festivalText.setVisibility(View.GONE);
            else {
                festivalText.setVisibility(View.VISIBLE);
                Chinese.set(festivalText, d.festival);
            }
            if (d.jieQi.isEmpty()) jieQiText.setVisibility(View.GONE);
            else {
                jieQiText.setVisibility(View.VISIBLE);
                Chinese.set(jieQiText, d.jieQi);
            }
            // Set before the holiday load starts, so the callback below sees this date even if it
            // runs at once.
            boundYear = d.year;
            boundMonth = d.month;
            boundDay = d.day;

            Chinese.set(constellationText, d.constellation);
            Chinese.set(weekEnText, d.weekEn);
            Chinese.set(weekCnText, d.weekCn);
            Chinese.set(lunarMonthText, d.lunarMonth);
            Chinese.set(lunarDayText, d.lunarDay);
            Chinese.set(chongText, d.chongText);
            Chinese.set(liuYaoText, d.liuYao);
            Chinese.set(zhiShenText, d.zhiShen);
            Chinese.set(yiText, d.yi);
            Chinese.set(jiText, d.ji);
            Chinese.set(jiShenText, d.jiShen);
            Chinese.set(xiongText, d.xiongSha);
            Chinese.set(fuText, d.fu);
            Chinese.set(caiText, d.cai);
            Chinese.set(xiText, d.xi);
            // fillColumn rebuilds the column with one TextView per character, so these strings
            // read top to bottom. The fixed labels are rebuilt on every bind too.
            fillColumn(jianChuLabel, "建除十二神", 13, false);
            fillColumn(zhiXingColumn, d.zhiXing + "执位", 13, false);
            Chinese.set(taiText, d.tai);
            Chinese.set(pengZuText, d.pengZuGan + "\n" + d.pengZuZhi);
            Chinese.set(wuXingText, d.naYin);
            fillColumn(xiuDetailColumn, d.xiu + "宿", 13, false);
            fillColumn(xiuNameColumn, "二十八星宿", 13, false);
            // Each label must have at least three characters; only the first three are shown, one
            // per line. A shorter label throws StringIndexOutOfBoundsException.
            for (int i = 0; i < hours.length; i++) {
                String hourLabel = d.hourLabels[i];
                Chinese.set(hours[i], hourLabel.charAt(0)
                        + "\n" + hourLabel.charAt(1)
                        + "\n" + hourLabel.charAt(2));
            }
            // Pads to two digits, so month 3 and day 5 appear as "03" and "05" in the title.
            String shiMonth = d.month < 10 ? "0" + d.month : String.valueOf(d.month);
            String shiDay = d.day < 10 ? "0" + d.day : String.valueOf(d.day);
            Chinese.set(shiChenTitle, d.year + "年" + shiMonth + "月"
                    + shiDay + "日 时辰吉凶");
            // -1 unless the page is today. In that case no row matches and every row gets the
            // transparent background.
            int currentHour = currentHourIndex(d);
            for (int i = 0; i < shiRows.length; i++)
                shiRows[i].bind(d.shiChen[i], i == currentHour);

            int accent = ContextCompat.getColor(itemView.getContext(),
                    d.workday ? R.color.work_green : R.color.holiday_red);
            // Starts at the page root, so every tagged view in the item picks up the accent except
            // subtrees tagged "hourLuck".
            applyTheme(itemView, accent);
            markCurrentHour(d);

            float density = itemView.getResources().getDisplayMetrics().density;
            // Applied once at once with whatever YearHolidays already has. It is applied again
            // after the year is loaded, but only if this holder still shows the same year, month
            // and day, because it may have been rebound to another position meanwhile.
            YearHolidays.apply(badgeText, d.year, d.month, d.day, density);
            YearHolidays.load(d.year, () -> {
                if (boundYear == d.year && boundMonth == d.month && boundDay == d.day)
                    YearHolidays.apply(badgeText, d.year, d.month, d.day, density);
            });
            // Runs after every text in the page, including the generated columns and hour labels,
            // has been set.
            Chinese.apply(itemView);

            // Decoding happens on the calling thread during bind; only a cache hit avoids reading
            // the asset.
            AssetImages.load(constellationImage, d.constellationAsset());
            AssetImages.load(chongImage, d.chongAsset());
            AssetImages.load(zodiacImage, d.yearAnimalAsset());
            AssetImages.load(baguaImage, d.nineStarAsset());
            constellationImage.setContentDescription(d.constellation);
            chongImage.setContentDescription(d.chongText);
            zodiacImage.setContentDescription(d.yearAnimal + "年");
            baguaImage.setContentDescription("九宫飞星");
            // The listener is replaced on each bind, so the dialog always shows the current day's
            // full text for that field.
            bindExpand(yiText, "宜", d.yi);
            bindExpand(jiText, "忌", d.ji);
            bindExpand(jiShenText, "吉神宜趋", d.jiShen);
            bindExpand(xiongText, "凶煞宜忌", d.xiongSha);
        }

        /**
         * Calendar.MONTH counts from 0, hence the +1 before comparing with d.month.
         */
        private int currentHourIndex(AlmanacDay d) {
            Calendar calendar = Calendar.getInstance();
            boolean today =
                    calendar.get(Calendar.YEAR) == d.year
                            && calendar.get(Calendar.MONTH) + 1 == d.month
                            && calendar.get(Calendar.DAY_OF_MONTH) == d.day;
            // Two clock hours map to one slot, and slot 0 straddles midnight. Hour 23 gives 24/2 =
            // 12, and 12 % 12 = 0. Hour 0 gives 0, hours 1 and 2 give 1, and hour 13 gives 7.
            return today
                    ? ((calendar.get(Calendar.HOUR_OF_DAY) + 1) / 2) % 12
                    : -1;
        }

        /**
         * Calls currentHourIndex again rather than reusing the value from bind. Near an hour
         * boundary the two calls can pick different slots.
         */
        private void markCurrentHour(AlmanacDay d) {
            int hour = currentHourIndex(d);
            if (hour >= 0)
                hours[hour].setTextColor(Color.parseColor("#F5B400"));
        }

        /**
         * Splits text by UTF-16 char, which suits the single-unit characters passed in here. The
         * sp and bold arguments apply to every character; all current callers pass 13 and false.
         */
        private void fillColumn(LinearLayout column, String text, int sp, boolean bold) {
            // Clears the previous bind's characters so a reused holder does not keep adding to the
            // column.
            column.removeAllViews();
            for (int i = 0; i < text.length(); i++) {
                TextView tv = new TextView(column.getContext());
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setGravity(Gravity.CENTER);
                tv.setIncludeFontPadding(false);
                tv.setMaxLines(1);
                Chinese.set(tv, String.valueOf(text.charAt(i)));
                tv.setTextSize(sp);
                if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
                column.addView(tv);
            }
        }

        /**
         * Walks the view tree depth first and picks a style from each view's String tag. A missing
         * or non-String tag counts as "", which falls to the default case: TextViews take the
         * accent as text colour, other views are untouched.
         */
        private void applyTheme(View view, int color) {
            Object tagObject = view.getTag();
            String tag = tagObject instanceof String ? (String) tagObject : "";
            // A view tagged "hourLuck" is skipped together with all its descendants, so its
            // colours stay as they were.
            if (!"hourLuck".equals(tag)) {
                switch (tag) {
                    case "badge":
                        view.setBackground(box(color, true, rulePx));
                        if (view instanceof TextView) ((TextView) view).setTextColor(color);
                        break;
                    case "zodiac":
                        view.setBackground(box(color, true, rulePx));
                        break;
                    case "stroke":
                        view.setBackground(box(color, false, rulePx));
                        break;
                    case "rule":
                    case "fill":
                        view.setBackgroundColor(color);
                        break;
                    case "pill":
                        GradientDrawable pill = new GradientDrawable();
                        pill.setShape(GradientDrawable.OVAL);
                        pill.setColor(color);
                        view.setBackground(pill);
                        if (view instanceof TextView) ((TextView) view).setTextColor(Color.WHITE);
                        break;
                    // "paper" keeps its own background but its children are still themed.
                    case "paper":
                        break;
                    default:
                        if (view instanceof TextView) ((TextView) view).setTextColor(color);
                        break;
                }
                // Recursion happens for every themed ViewGroup, including ones whose own tag
                // matched a case above.
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    for (int i = 0; i < group.getChildCount(); i++)
                        applyTheme(group.getChildAt(i), color);
                }
            }
        }

        /**
         * White fill with an accent outline strokePx wide. "badge" and "zodiac" ask for an oval,
         * "stroke" for a rectangle.
         */
        private static GradientDrawable box(int color, boolean oval, int strokePx) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            drawable.setColor(Color.WHITE);
            drawable.setStroke(strokePx, color);
            return drawable;
        }

        /**
         * Title and body both pass through Chinese.text, as does the close label from resources. A
         * null button listener leaves the dialog's default dismiss behaviour.
         */
        private static void bindExpand(TextView view, String title, String content) {
            view.setOnClickListener(button -> new AlertDialog.Builder(button.getContext())
                    .setTitle(Chinese.text(title))
                    .setMessage(Chinese.text(content))
                    .setPositiveButton(Chinese.text(button.getContext().getString(R.string.close)),
                            null)
                    .show());
        }

        /**
         * Views of one inflated shi-chen row, looked up once so that binding does no view
         * searches.
         */
        private static final class ShiRow {
            private final View body;
            private final View divider;
            private final TextView zhi;
            private final TextView title;
            private final TextView gods;
            private final TextView yi;
            private final TextView ji;
            private final TextView luck;

            private ShiRow(View view) {
                body = view.findViewById(R.id.shiBody);
                divider = view.findViewById(R.id.shiDivider);
                zhi = view.findViewById(R.id.zhiMark);
                title = view.findViewById(R.id.shiTitle);
                gods = view.findViewById(R.id.shiGods);
                yi = view.findViewById(R.id.shiYi);
                ji = view.findViewById(R.id.shiJi);
                luck = view.findViewById(R.id.shiLuck);
            }

            private void hideDivider() { divider.setVisibility(View.GONE); }

            /**
             * Resets the background to transparent when the row is not current, because rows are
             * reused across pages.
             */
            private void bind(AlmanacDay.ShiChen chen, boolean current) {
                body.setBackgroundColor(current ? Color.parseColor("#FFF6D6") : Color.TRANSPARENT);
                Chinese.set(zhi, chen.zhi);
                Chinese.set(title, chen.title);
                Chinese.set(gods, chen.gods);
                Chinese.set(yi, chen.yi);
                Chinese.set(ji, chen.ji);
                // Any luck value other than exactly "吉" is shown as "凶" with the grey circle,
                // including null or unexpected strings.
                boolean good = "吉".equals(chen.luck);
                Chinese.set(luck, good ? "吉" : "凶");
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(Color.parseColor(good ? "#F5B400" : "#C8C8C8"));
                luck.setBackground(drawable);
            }
        }
    }

    /**
     * 资源图同步解码，带 LRU 缓存；缓存命中时不读取 assets。
     */
    private static final class AssetImages {
        /**
         * Bounded by decoded bitmap bytes, not entry count: 8 MiB total, and least recently used
         * bitmaps are evicted once the sum exceeds it.
         */
        private static final LruCache<String, Bitmap> CACHE =
                new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                    @Override protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };

        /**
         * Keyed by asset path; a cached bitmap that has been recycled is treated as a miss and
         * decoded again.
         */
        static void load(ImageView view, String asset) {
            Bitmap cached = CACHE.get(asset);
            if (cached != null && !cached.isRecycled()) {
                view.setImageBitmap(cached);
                return;
            }
            // try-with-resources closes the asset stream whether decoding succeeds or not.
            try (InputStream in = view.getContext().getAssets().open(asset)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    CACHE.put(asset, bitmap);
                    view.setImageBitmap(bitmap);
                } else {
                    // Clearing the image on a failed decode or open keeps a reused ImageView from
                    // showing the previous page's picture.
                    view.setImageDrawable(null);
                }
            } catch (IOException e) {
                view.setImageDrawable(null);
            }
        }
    }
}
