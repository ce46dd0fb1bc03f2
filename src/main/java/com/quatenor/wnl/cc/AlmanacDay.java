/*
 * Builds one immutable almanac card for a Gregorian day. The static factory reads lunar-java's
 * Solar, its Lunar and the almanac FestivalBook, then derives display strings, 1-based icon
 * indices and twelve hour rows, and passes them all to the private constructor. indexOf and at
 * convert between a day and its 0-based position in the supported range, clamping out-of-range
 * input to the nearest end. The asset getters combine themeFolder, which depends on workday, with
 * the stored indices, and shareText reads the finished fields.
 */
package com.quatenor.wnl.cc;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarTime;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.HolidayUtil;

import java.util.List;

/**
 * Almanac card data for one Gregorian day, built from lunar-java's {@link Solar} and
 * {@link Lunar}. Supported days run from 1901-01-01 to 2100-12-31.
 */
public final class AlmanacDay {
    /** Chinese zodiac, index 0 = 鼠 … 11 = 猪. */
    private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";

    /** First supported Gregorian day (table anchor). */
    public static final Solar EPOCH = new Solar(1901, 1, 1);
    /** Number of supported days, 1901-01-01 … 2100-12-31. */
    public static final int COUNT = new Solar(2100, 12, 31).subtract(EPOCH) + 1;

    /**
     * Indexed directly by Solar.getWeek(), where 0 is Sunday and 6 is Saturday; from(Solar) also
     * uses those two values to detect weekends.
     */
    private static final String[] WEEK_EN = {"Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"};
    /**
     * The empty first entry lets the 1-based Gregorian month index the array directly, so month 3
     * gives "MARCH".
     */
    private static final String[] MONTH_EN = {"", "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY",
            "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
    /**
     * Matched against Solar.getXingZuo() without the 座 suffix; a match at position i gives
     * constellationIndex i + 1, so 水瓶 gives 1 and 摩羯 gives 12.
     */
    private static final String[] XING = {
            "水瓶", "双鱼", "白羊", "金牛", "双子", "巨蟹",
            "狮子", "处女", "天秤", "天蝎", "射手", "摩羯",
    };

    // ---- Header ------------------------------------------------------------
    public final int year;
    public final int month;
    public final int day;
    /** True on a weekday that the festival book does not mark red; selects the asset theme folder. */
    public final boolean workday;
    /** "班" on a weekend work day, empty otherwise. */
    public final String badge;
    /**
     * Upper-case English month name taken from MONTH_EN.
     */
    public final String monthEn;
    /** e.g. "7月大" (大 = 31-day month, 小 otherwise). */
    public final String monthSize;
    /**
     * English weekday name taken from WEEK_EN by the Solar week index.
     */
    public final String weekEn;
    /** e.g. "星期五" */
    public final String weekCn;
    /** e.g. "农历 六月" */
    public final String lunarMonth;
    /**
     * Lunar day text, always ending in 日 because from(Solar) appends it when missing.
     */
    public final String lunarDay;
    /**
     * Constellation name with 座 appended, e.g. "狮子座".
     */
    public final String constellation;
    /** 1..12 -> almanac/xz/{theme}/{1..12}.png. */
    public final int constellationIndex;

    // ---- Zodiac / chong ----------------------------------------------------
    public final String yearAnimal;
    /**
     * 1-based position of yearAnimal in ANIMALS, which also picks the almanac/sx icon; an unknown
     * animal falls back to 1.
     */
    public final int yearAnimalIndex;
    /**
     * Same 1-based ANIMALS position for the day's clash animal, used for the "v" icon variant.
     */
    public final int chongIndex;
    /**
     * Clash animal and sha direction in the form "冲马煞南".
     */
    public final String chongText;

    // ---- Day fortune hub ---------------------------------------------------
    public final String liuYao;
    public final String zhiShen;
    /**
     * yi, ji, jiShen and xiongSha are space-joined lists with variant spellings normalized, or "无"
     * when the library list is empty or null.
     */
    public final String yi;
    public final String ji;
    public final String jiShen;
    public final String xiongSha;
    /**
     * fu, cai and xi hold the day's direction descriptions for the fortune, wealth and joy gods.
     */
    public final String fu;
    public final String cai;
    public final String xi;
    /**
     * Fetal-god position, trimmed, with each space turned into a line break; empty when the
     * library returns null.
     */
    public final String tai;

    public final String pengZuGan;
    public final String pengZuZhi;

    // ---- Cultural / constellation panel ------------------------------------
    public final String naYin;
    public final String xiu;
    public final String zheng;
    public final String zhiXing;
    /** 1..9 -> almanac/jiu/{theme}/{1..9}.png. */
    public final int nineStar;

    // ---- Hour luck ---------------------------------------------------------
    /** Twelve shichen labels (ganzhi + luck), index 0 = 子 … 11 = 亥. */
    public final String[] hourLabels;
    /** Detailed shichen rows, in the same order as {@link #hourLabels}. */
    public final ShiChen[] shiChen;

    // ---- Festivals / ji-qi -------------------------------------------------
    /** Festival text from the festival book. */
    public final String festivals;
    /** Primary festival badge from the festival book. */
    public final String festival;
    /** Solar term from the festival book. */
    public final String jieQi;

    /** Detailed twelve-time card row. */
    public static final class ShiChen {
        /**
         * Clock spans indexed by branch index; the 子 hour runs across midnight, so it starts at
         * 23:00.
         */
        private static final String[] RANGES = {
                "23:00 – 00:59",
                "01:00 – 02:59",
                "03:00 – 04:59",
                "05:00 – 06:59",
                "07:00 – 08:59",
                "09:00 – 10:59",
                "11:00 – 12:59",
                "13:00 – 14:59",
                "15:00 – 16:59",
                "17:00 – 18:59",
                "19:00 – 20:59",
                "21:00 – 22:59",
        };

        /** Chinese hour branch: 子 / 丑 / 寅 … */
        public final String zhi;
        /** e.g. "甲子时 23:00 – 00:59 冲马 煞南" */
        public final String title;
        /** e.g. "喜神东偏南 财神东北 福神东南" */
        public final String gods;
        /**
         * yi and ji here are the hour's lists joined by joinHour, so they read "无" when nothing is
         * listed.
         */
        public final String yi;
        public final String ji;
        /** Tian shen luck of this hour, or empty. */
        public final String luck;

        /**
         * Reached only through from(LunarTime, int).
         */
        private ShiChen(String zhi, String title, String gods,
                String yi, String ji, String luck) {
            this.zhi = zhi;
            this.title = title;
            this.gods = gods;
            this.yi = yi;
            this.ji = ji;
            this.luck = luck;
        }

        /**
         * Unlike the outer join, skips null entries and normalizes its own output; it also returns
         * "无" when every entry was null.
         */
        private static String joinHour(List<?> list) {
            if (list == null || list.isEmpty()) {
                return "无";
            }
            StringBuilder builder = new StringBuilder();
            for (Object entry : list) {
                if (entry == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(entry);
            }
            return builder.length() == 0
                    ? "无"
                    : normalize(builder.toString());
        }

        /**
         * Builds one row; an index outside RANGES falls back to the hour's own minimum and maximum
         * times.
         */
        private static ShiChen from(LunarTime time, int index) {
            // Replaces a null luck with empty text so the hour label built from it never contains
            // "null".
            String luck = time.getTianShenLuck() == null ? "" : time.getTianShenLuck();
            String range = index >= 0 && index < RANGES.length
                    ? RANGES[index]
                    : time.getMinHm() + " – " + time.getMaxHm();
            // Title in the form "甲子时 23:00 – 00:59 冲马 煞南".
            String header = time.getGanZhi() + "时 " + range
                    + " 冲" + time.getChongShengXiao()
                    + " 煞" + time.getSha();
            String gods = "喜神" + time.getPositionXiDesc()
                    + " 财神" + time.getPositionCaiDesc()
                    + " 福神" + time.getPositionFuDesc();
            return new ShiChen(
                    time.getZhi(),
                    header,
                    gods,
                    joinHour(time.getYi()),
                    joinHour(time.getJi()),
                    luck);
        }
    }

    /**
     * Called only by from(Solar); the two arrays are stored as passed, so the card shares them
     * with that call.
     */
    private AlmanacDay(int year, int month, int day, boolean workday, String badge,
                       String monthEn, String monthSize, String weekEn, String weekCn, String lunarMonth,
                       String lunarDay, String constellation, int constellationIndex, String yearAnimal,
                       int yearAnimalIndex, int chongIndex, String chongText, String liuYao,
                       String zhiShen, String yi, String ji, String jiShen, String xiongSha,
                       String fu, String cai, String xi, String tai, String pengZuGan,
                       String pengZuZhi, String naYin, String xiu, String zheng, String zhiXing,
                       int nineStar, String[] hourLabels, ShiChen[] shiChen, String festivals,
                       String festival, String jieQi) {
        this.year = year; this.month = month; this.day = day; this.workday = workday;
        this.badge = badge; this.monthEn = monthEn;
        this.monthSize = monthSize; this.weekEn = weekEn; this.weekCn = weekCn;
        this.lunarMonth = lunarMonth; this.lunarDay = lunarDay; this.constellation = constellation;
        this.constellationIndex = constellationIndex; this.yearAnimal = yearAnimal;
        this.yearAnimalIndex = yearAnimalIndex; this.chongIndex = chongIndex; this.chongText = chongText;
        this.liuYao = liuYao; this.zhiShen = zhiShen; this.yi = yi; this.ji = ji;
        this.jiShen = jiShen; this.xiongSha = xiongSha; this.fu = fu; this.cai = cai;
        this.xi = xi; this.tai = tai; this.pengZuGan = pengZuGan; this.pengZuZhi = pengZuZhi;
        this.naYin = naYin; this.xiu = xiu; this.zheng = zheng; this.zhiXing = zhiXing;
        this.nineStar = nineStar; this.hourLabels = hourLabels; this.shiChen = shiChen;
                this.festivals = festivals; this.festival = festival; this.jieQi = jieQi;
    }

    /** Build the full almanac card for a Gregorian day. */
    public static AlmanacDay from(Solar s) {
        // The lunar view of the same day supplies nearly every almanac value below.
        Lunar l = s.getLunar();
        FestivalBook book = FestivalBook.almanac();
        // Used only for the 大/小 month-size label.
        int daysOfMonth = monthLength(s.getYear(), s.getMonth());
        // A weekend day with salary rate 1 is a make-up work day and gets the 班 badge.
        Holiday holiday = HolidayUtil.getHoliday(s.getYear(), s.getMonth(), s.getDay());
        // 1 only when the official holiday table lists this date as a work day.
        int salaryRate = holiday != null && holiday.isWork() ? 1 : 0;
        int week = s.getWeek();
        // Relies on the Solar week index: 0 is Sunday, 6 is Saturday.
        boolean isWeekend = week == 0 || week == 6;
        // Weekdays not marked red by the festival book count as work days.
        boolean workday = !isWeekend && !book.marksRed(s, l);
        // A weekday listed as a work day gets no badge; only a weekend make-up day shows 班.
        String badge = salaryRate == 1 && isWeekend ? "班" : "";

        String xingZuo = s.getXingZuo();
        // Default when xingZuo matches no XING entry.
        int constellationIndex = 1;
        for (int i = 0; i < XING.length; i++) {
            if (XING[i].equals(xingZuo)) {
                constellationIndex = i + 1;
                break;
            }
        }
        String yearAnimal = l.getYearShengXiao();
        // indexOf returns -1 for an unknown animal, giving 0, which Math.max lifts to 1; 龙 at
        // position 4 gives 5.
        int yearAnimalIndex = Math.max(1, ANIMALS.indexOf(yearAnimal) + 1);
        String chongAnimal = l.getDayChongShengXiao();
        int chongIndex = Math.max(1, ANIMALS.indexOf(chongAnimal) + 1);
        int nineStar = 1;
        // The library index is 0-based, so +1 gives 1..9; anything outside that range keeps the
        // default 1.
        int nineStarRaw = l.getDayNineStar().getIndex() + 1;
        if (nineStarRaw >= 1 && nineStarRaw <= 9) {
            nineStar = nineStarRaw;
        }

        // Slots are keyed by earthly-branch index 0 (子) to 11 (亥); a branch that no LunarTime
        // supplies leaves its slot null.
        ShiChen[] chen = new ShiChen[12];
        String[] labels = new String[12];
        for (LunarTime time : l.getTimes()) {
            int index = time.getZhiIndex();
            // The first time seen for a branch wins; a later time with the same branch, or a bad
            // index, is skipped.
            if (index < 0 || index >= 12 || chen[index] != null) {
                continue;
            }
            chen[index] = ShiChen.from(time, index);
            // Label is the hour ganzhi followed by its luck text, e.g. "甲子" plus the luck, or the
            // bare ganzhi when luck is empty.
            labels[index] = time.getGanZhi() + chen[index].luck;
        }

        String lunarDayText = l.getDayInChinese();
        // Appends 日 only when the library text lacks it, so the card never shows it twice.
        if (!lunarDayText.endsWith("日")) {
            lunarDayText = lunarDayText + "日";
        }

        // Festival list, primary badge and solar term all come from the same almanac book used for
        // the red-day test.
        String festivalsText = book.festivalsText(s, l);
        String festivalPrimary = book.primary(s, l);
        String jieQi = book.jieQi(l);

            // Arguments must follow the constructor's parameter order exactly; most are adjacent
            // Strings, so a swap still compiles and silently mislabels the card. Month size uses 大
            // for 31 days, so February with 28 gives "2月小".
            return new AlmanacDay(
                s.getYear(),
                s.getMonth(),
                s.getDay(),
                workday,
                badge,
                MONTH_EN[s.getMonth()],
                s.getMonth() + "月" + (daysOfMonth >= 31 ? "大" : "小"),
                WEEK_EN[week],
                "星期" + l.getWeekInChinese(),
                "农历 " + l.getMonthInChinese() + "月",
                lunarDayText,
                xingZuo + "座",
                constellationIndex,
                yearAnimal,
                yearAnimalIndex,
                chongIndex,
                "冲" + chongAnimal + "煞" + l.getDaySha(),
                l.getLiuYao(),
                l.getDayTianShen(),
                normalize(join(l.getDayYi())),
                normalize(join(l.getDayJi())),
                normalize(join(l.getDayJiShen())),
                normalize(join(l.getDayXiongSha())),
                l.getDayPositionFuDesc(),
                l.getDayPositionCaiDesc(),
                l.getDayPositionXiDesc(),
                formatTai(l.getDayPositionTai()),
                l.getPengZuGan(),
                l.getPengZuZhi(),
                l.getDayNaYin(),
                l.getXiu(),
                l.getZheng(),
                l.getZhiXing(),
                nineStar,
                labels,
                chen,
                festivalsText,
                festivalPrimary,
                jieQi);
    }

    /** 0-based index of a Gregorian day within the supported range (clamped to range). */
    public static int indexOf(Solar day) {
        // subtract counts days from EPOCH, so 1901-01-02 gives 1, and any day before EPOCH gives 0
        // after clamping.
        return clamp(day.subtract(EPOCH));
    }

    /**
     * Same as indexOf(Solar), with the Solar built from the three fields.
     */
    public static int indexOf(int year, int month, int day) {
        return indexOf(new Solar(year, month, day));
    }

    /**
     * new Solar() with no arguments is the current date.
     */
    public static int indexOfToday() {
        return indexOf(new Solar());
    }

    /** Gregorian day at 0-based {@code index}. */
    public static Solar at(int index) {
        // Inverse of indexOf for in-range indices; an out-of-range index yields the first or last
        // supported day.
        return EPOCH.next(clamp(index));
    }

    /** Asset theme folder: 1 on work days, 2 otherwise. */
    public String themeFolder() {
        // Every asset path below depends on this folder, so work days and other days draw from
        // different icon sets.
        return workday ? "1" : "2";
    }

    /**
     * Path like "almanac/sx/1/5.png" for 龙 on a work day.
     */
    public String yearAnimalAsset() {
        return "almanac/sx/" + themeFolder() + "/" + yearAnimalIndex + ".png";
    }

    public String chongAsset() {
        // Same zodiac folder as yearAnimalAsset, but with the "v" file variant for the clash
        // animal.
        return "almanac/sx/" + themeFolder() + "/" + chongIndex + "v.png";
    }

    /**
     * constellationIndex is always 1..12 because from(Solar) defaults it to 1.
     */
    public String constellationAsset() {
        return "almanac/xz/" + themeFolder() + "/" + constellationIndex + ".png";
    }

    /**
     * nineStar is always 1..9 because from(Solar) defaults out-of-range values to 1.
     */
    public String nineStarAsset() {
        return "almanac/jiu/" + themeFolder() + "/" + nineStar + ".png";
    }

    /** Plain-text summary of the day for sharing. */
    public String shareText() {
        // Three fixed lines (date and weekday, lunar date and constellation, clash), an optional
        // festival line, then 宜, 忌 and the duty-god and liu-yao line.
        StringBuilder sb = new StringBuilder();
        sb.append(year).append('年').append(month).append('月').append(day).append("日 ")
                .append(weekCn).append('\n')
                .append(lunarMonth).append(' ').append(lunarDay).append(' ')
                .append(constellation).append('\n')
                .append(chongText).append('\n');
        // Omits the festival line entirely when the text is empty.
        if (!festivals.isEmpty()) {
                sb.append(festivals).append('\n');
        }
        sb.append("宜：").append(yi).append("\n忌：").append(ji).append("\n值神：")
                .append(zhiShen).append("  六曜：").append(liuYao);
        return sb.toString();
    }

    // ---- helpers -----------------------------------------------------------

    private static int clamp(int index) {
        // Pins negative offsets to the first supported day.
        if (index < 0) {
            return 0;
        }
        // Pins offsets past the range to the last index, COUNT - 1.
        if (index >= COUNT) {
            return COUNT - 1;
        }
        return index;
    }

    /**
     * Counts the days from the 1st of this month to the 1st of the next, e.g. 2024-02 gives 29.
     */
    private static int monthLength(int year, int month) {
        Solar first = new Solar(year, month, 1);
        return first.nextMonth(1).subtract(first);
    }

    private static String formatTai(String tai) {
        // Example: "房床 外东南" becomes two lines.
        return tai == null ? "" : tai.trim().replace(" ", "\n");
    }

    /**
     * Joins entries with single spaces and returns "无" on null or empty input; the caller applies
     * normalize.
     */
    private static String join(List<?> list) {
        if (list == null || list.isEmpty()) {
            return "无";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /** Unifies variant spellings: 馀事勿取 -> 余事勿取, 元武 -> 玄武. */
    private static String normalize(String text) {
        // Applied to joined lists, so both variant terms are replaced wherever they occur in the
        // text.
        return text
                .replace("馀事勿取", "余事勿取")
                .replace("元武", "玄武");
    }
}
