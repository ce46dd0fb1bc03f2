/*
 * Translates everyday activity names into the almanac terms used by the lunar calendar library,
 * then scans a solar date range for days whose yi (suitable) or ji (avoid) lists contain any of
 * those terms. A name missing from the table is searched as its own single term. search walks the
 * range one day at a time and converts each day to lunar. It packs each match into an immutable
 * Hit that holds preformatted text lines and the match's offset from a reference day. The other
 * public methods build the range labels and explanation text shown beside the results, and
 * plusMonths shifts a date by whole months.
 */
package com.quatenor.wnl.cc;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps everyday activity names to almanac terms and searches a date range for
 * days whose lunar yi/ji lists contain them.
 */
public final class ZejiDays {
    /**
     * Indexed by Solar.getWeek(), which counts Sunday as 0, so index 0 is the Sunday character;
     * search uses the same numbering when it treats 0 and 6 as the weekend.
     */
    private static final String WEEK = "日一二三四五六";
    /**
     * Insertion order is kept, so names() lists activities in the order they are put below.
     * Several keys share a term (both moving entries map to the same one), and a key may map to
     * several terms, any one of which counts as a match.
     */
    private static final Map<String, String[]> TERMS = new LinkedHashMap<>();
    static {
        put("结婚", "嫁娶");
        put("搬新房", "移徙");
        put("安床", "安床");
        put("合婚订婚", "纳采", "订盟");
        put("理发", "理发");
        put("开业", "开市");
        put("出行", "出行");
        put("动土", "动土");
        put("搬家", "移徙");
        put("买房", "置产");
        put("会亲友", "会亲友");
        put("房屋清洁", "扫舍");
        put("打扫", "扫舍");
        put("求医", "求医");
        put("美甲浴足", "整手足甲", "沐浴");
        put("求职入学", "入学");
        put("收养子女", "进人口");
        put("买车", "交易");
        put("习艺", "习艺");
        put("雇佣", "雇佣");
        put("买衣服", "裁衣");
        put("诉讼", "词讼");
        put("栽种", "栽种");
        put("乘船", "乘船");
        put("纳畜", "纳畜");
        put("牧养", "牧养");
        put("打鱼", "取渔");
        put("安装器具", "安机械");
        put("除虫", "捕捉");
        put("伐木", "伐木");
        put("针灸", "针灸");
        put("打猎", "畋猎");
        put("签订合同", "立券");
        put("交易", "交易");
        put("纳财", "纳财");
        put("赴任", "赴任");
        put("出货", "出货财");
        put("开仓", "开仓");
        put("装修", "修造");
        put("拆卸", "拆卸");
        put("修造", "修造");
        put("修仓库", "造仓");
        put("修墙", "修饰垣墙");
        put("掘井", "掘井");
        put("铺路", "平治道涂");
        put("破土", "破土");
        put("塞穴", "塞穴");
        put("上梁", "上梁");
        put("筑堤", "筑堤");
        put("沐浴", "沐浴");
        put("祈福", "祈福");
        put("安葬", "安葬");
        put("祭祀", "祭祀");
        put("成人礼", "冠笄");
        put("移坟", "移柩");
        put("求子", "求嗣");
    }
    private ZejiDays() {}

    /**
     * One matching day: its solar date, four display lines built in search, and daysLater, the day
     * difference from the reference day given to search, which is negative when the match lies
     * before that day.
     */
    public static final class Hit {
        public final int year, month, day;
        public final String headline, ganZhi, duty, star;
        public final int daysLater;
        Hit(int y, int m, int d, String h, String g, String u, String s, int later) {
            year = y; month = m; day = d; headline = h; ganZhi = g;
            duty = u; star = s; daysLater = later;
        }
    }

    /** The everyday activity names, in table order. */
    public static Set<String> names() {
        return TERMS.keySet();
    }

    /**
     * Falls back to a one-element array holding the name itself, so an activity missing from the
     * table is still searched as a literal almanac term.
     */
    public static String[] termsFor(String name) {
        String[] t = TERMS.get(name);
        return t != null ? t : new String[]{name};
    }

    /**
     * Joins every mapped term with 、, so the engagement entry quotes both of its terms; the
     * verdict character and the closing wording flip together with suitable.
     */
    public static String explain(String name, boolean suitable) {
        String verdict = suitable ? "宜" : "忌";
        String word = suitable ? "适合" : "不适合";
        return verdict + name + "是，是指黄历中标注「" + join(termsFor(name))
                + "」的日子，" + word + "办理相关事宜。";
    }

    /**
     * Gives the solar date with zero-padded month and day, the weekday character, and the lunar
     * month and day names from the library.
     */
    public static String rangeText(Solar s) {
        Lunar l = s.getLunar();
        return String.format(Locale.US, "%d.%02d.%02d 周%s %s%s",
                s.getYear(), s.getMonth(), s.getDay(), "" + WEEK.charAt(s.getWeek()),
                l.getMonthInChinese(), "月" + l.getDayInChinese());
    }

    /**
     * Rolls an overflowing month into the year and clamps the day to the target month's length,
     * counted as the days from its first day to the next month's first day. Example: the 31st of
     * month 9 plus 6 gives month 15, which becomes year + 1 and month (14 % 12) + 1 = 3, and the
     * day stays 31; moving a 31st into a 30-day month gives the 30th.
     */
    public static Solar plusMonths(Solar s, int months) {
        int y = s.getYear(), m = s.getMonth() + months, d = s.getDay();
        y += (m - 1) / 12; m = (m - 1) % 12 + 1;
        Solar first = new Solar(y, m, 1);
        int nm = m == 12 ? 1 : m + 1, ny = m == 12 ? y + 1 : y;
        int max = new Solar(ny, nm, 1).subtract(first);
        return new Solar(y, m, Math.min(d, max));
    }

    /**
     * Checks every day from start to end inclusive, so equal dates check exactly one day. Each day
     * is converted to lunar, so cost grows linearly with the range, and hits come out in date
     * order.
     */
    public static List<Hit> search(String name, boolean suitable, Solar start, Solar end,
                                   boolean weekendsOnly, Solar today) {
        // An end before start returns an empty immutable list without looping.
        if (end.subtract(start) < 0) return Collections.emptyList();
        String[] terms = termsFor(name);
        int days = end.subtract(start);
        ArrayList<Hit> out = new ArrayList<>();
        for (int i = 0; i <= days; i++) {
            Solar s = start.next(i);
            int week = s.getWeek();
            // 0 and 6 are Sunday and Saturday in the WEEK indexing.
            if (weekendsOnly && week != 0 && week != 6) continue;
            Lunar l = s.getLunar();
            List<String> source = suitable ? l.getDayYi() : l.getDayJi();
            if (containsAny(source, terms)) {
                out.add(new Hit(s.getYear(), s.getMonth(), s.getDay(),
                        listHeadline(s, l), l.getYearInGanZhi() + "[" + l.getYearShengXiao()
                        + "]年 " + l.getMonthInGanZhi() + "月 " + l.getDayInGanZhi() + "日",
                        "值神：" + l.getDayTianShen() + " 十二神：" + l.getZhiXing() + "执位日",
                        "星宿：" + l.getXiu() + "宿 (" + l.getXiu() + l.getZheng() + l.getAnimal()
                        + ") 星宿", s.subtract(today)));
            }
        }
        return out;
    }

    private static String listHeadline(Solar s, Lunar l) {
        return String.format(Locale.US, "%d.%02d.%02d.周%s【%s月%s】",
                s.getYear(), s.getMonth(), s.getDay(), "" + WEEK.charAt(s.getWeek()),
                l.getMonthInChinese(), l.getDayInChinese());
    }

    /**
     * A null list counts as no match; the loop returns on the first term found.
     */
    private static boolean containsAny(List<String> list, String[] terms) {
        if (list == null) return false;
        for (String t : terms) if (list.contains(t)) return true;
        return false;
    }

    private static String join(String[] terms) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < terms.length; i++) {
            if (i > 0) b.append('、');
            b.append(terms[i]);
        }
        return b.toString();
    }

    /**
     * Varargs let one line register a key with one or several terms; putting the same key again
     * would replace its earlier terms.
     */
    private static void put(String key, String... value) {
        TERMS.put(key, value);
    }
}
