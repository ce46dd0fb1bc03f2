/*
 * Parses a sectioned UTF-8 resource file into lookup tables and answers per-day questions about
 * festivals and solar terms for a Solar date and its matching Lunar. load fills one instance
 * through add, and after that the tables are only read. solarFestivals, lunarFestivals and
 * lunarOther build each day's name lists from the tables plus computed rules. primary,
 * festivalsText, marksRed and commonName then combine those lists. Two separate books exist, one
 * per resource file, and each answers only from its own data.
 */
package com.quatenor.wnl.cc;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.SolarUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 节日与节气资料。
 * 数据从程序包里的资源文件读入，按 [分段] 分组，一行一条，# 开头的行是注释。
 */
public final class FestivalBook {
    /**
     * Both books load during class initialization. A missing or malformed file throws from load,
     * so the class fails to initialize and neither book can be used.
     */
    private static final FestivalBook CALENDAR = load("/festivals/calendar.txt");
    private static final FestivalBook ALMANAC = load("/festivals/almanac.txt");

    /** 阳历 月-日 对应的节日，一天可能有好几个 */
    private final Map<String, List<String>> solar = new LinkedHashMap<String, List<String>>();
    /** 阳历 月-第几周-星期几，第几周为 0 表示当月最后一个 */
    private final Map<String, List<String>> week = new LinkedHashMap<String, List<String>>();
    /** 农历传统节日 */
    private final Map<String, List<String>> lunar = new LinkedHashMap<String, List<String>>();
    /** 其他阳历项 */
    private final Map<String, List<String>> otherSolar = new LinkedHashMap<String, List<String>>();
    /** 其他农历项 */
    private final Map<String, List<String>> otherLunar = new LinkedHashMap<String, List<String>>();
    /** 按顺序优先取用的通用名字 */
    private final List<String> common = new ArrayList<String>();
    private final Set<String> jieqi = new LinkedHashSet<String>();

    /**
     * These names come from the [rules] section. Each stays empty until its key appears, and while
     * empty its computed day is switched off. A repeated key keeps the last value.
     */
    private String eve = "";
    private String hanshi = "";
    private String chunshe = "";
    private String qiushe = "";
    private String xiaonian = "";

    private FestivalBook() {
    }

    public static FestivalBook calendar() {
        return CALENDAR;
    }

    public static FestivalBook almanac() {
        return ALMANAC;
    }

    /**
     * 农历自带的节气名，只认 jieqi 分段里列出的。
     */
    public String jieQi(Lunar lunar) {
        // Terms not listed in this book's jieqi section are dropped, so each book can show its own
        // subset of terms.
        String raw = lunar.getJieQi();
        if (raw == null || raw.isEmpty() || !jieqi.contains(raw)) {
            return "";
        }
        return raw;
    }

    /**
     * 日历格子里的标注：先取阳历节日，再取农历节日，都没有就用通用表里的。
     */
    public String primary(Solar solar, Lunar lunar) {
        // Only the first name of each list is used. The order of lines in the file therefore picks
        // among festivals on the same day, and solar festivals win over lunar ones.
        String festival = first(solarFestivals(solar));
        if (!festival.isEmpty()) {
            return festival;
        }
        String lunarFestival = first(lunarFestivals(lunar));
        if (!lunarFestival.isEmpty()) {
            return lunarFestival;
        }
        String common = commonName(solar, lunar);
        return common == null ? "" : common;
    }

    /**
     * Joins solar festivals, lunar festivals, lunarOther names and the listed term, separated by
     * spaces. otherSolar entries never appear here and show only through commonName.
     */
    public String festivalsText(Solar solar, Lunar lunar) {
        StringBuilder text = new StringBuilder();
        append(text, solarFestivals(solar));
        append(text, lunarFestivals(lunar));
        append(text, lunarOther(lunar));
        String term = jieQi(lunar);
        if (!term.isEmpty()) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(term);
        }
        return text.toString();
    }

    /**
     * 当天有国庆节、除夕或春节时标红。
     */
    public boolean marksRed(Solar solar, Lunar lunar) {
        // Red marking depends on the data files spelling these three names exactly as written
        // here.
        return named(solarFestivals(solar))
                || named(lunarFestivals(lunar))
                || named(lunarOther(lunar));
    }

    private static boolean named(List<String> names) {
        for (String name : names) {
            if ("国庆节".equals(name)
                    || "除夕".equals(name)
                    || "春节".equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String commonName(Solar solar, Lunar lunar) {
        // Returns the first entry of the common list that is among the day's otherSolar and
        // lunarOther names, so the order of the common section sets the priority. If none matches,
        // it falls back to the xiaonian rule on lunar 12-23, and otherwise returns null.
        Set<String> active = new LinkedHashSet<String>();
        active.addAll(names(otherSolar, solar.getMonth() + "-" + solar.getDay()));
        active.addAll(lunarOther(lunar));
        for (String name : common) {
            if (active.contains(name)) {
                return name;
            }
        }
        if (!xiaonian.isEmpty() && lunar.getMonth() == 12 && lunar.getDay() == 23) {
            return xiaonian;
        }
        return null;
    }

    private List<String> solarFestivals(Solar solar) {
        List<String> result = new ArrayList<String>();
        result.addAll(names(this.solar, solar.getMonth() + "-" + solar.getDay()));
        // The nth occurrence of a weekday falls on days 7n-6 to 7n, so ceil(day/7) gives n. For
        // example, day 15 gives ceil(2.14) = 3, which is looked up as month-3-weekday.
        int ordinal = (int) Math.ceil(solar.getDay() / 7.0);
        int weekDay = solar.getWeek();
        result.addAll(names(week, solar.getMonth() + "-" + ordinal + "-" + weekDay));
        // If no matching weekday remains a week later, this is the month's last one, so ordinal-0
        // entries apply too. In a 31-day month, day 25 gives 32 > 31.
        if (solar.getDay() + 7 > SolarUtil.getDaysOfMonth(solar.getYear(), solar.getMonth())) {
            result.addAll(names(week, solar.getMonth() + "-0-" + weekDay));
        }
        return result;
    }

    private List<String> lunarFestivals(Lunar lunar) {
        // names returns the stored list itself, so it is copied before eve is added. Adding to it
        // directly would change the book for every later lookup.
        List<String> result = new ArrayList<String>(names(
                this.lunar, lunar.getMonth() + "-" + lunar.getDay()));
        // Detects the last day of the lunar year: month 12 (Math.abs also accepts -12), day 29 or
        // later, and the next day already in a new lunar year. This covers final months of both 29
        // and 30 days.
        if (!eve.isEmpty()
                && Math.abs(lunar.getMonth()) == 12
                && lunar.getDay() >= 29
                && lunar.next(1).getYear() != lunar.getYear()) {
            result.add(eve);
        }
        return result;
    }

    private List<String> lunarOther(Lunar lunar) {
        List<String> result = new ArrayList<String>(names(
                otherLunar, lunar.getMonth() + "-" + lunar.getDay()));
        Map<String, Solar> table = lunar.getJieQiTable();
        if (!hanshi.isEmpty()) {
            Solar qingMing = table.get("清明");
            if (qingMing != null
                    && lunar.getSolar().toYmd().equals(qingMing.next(-1).toYmd())) {
                result.add(hanshi);
            }
        }
        if (!chunshe.isEmpty() && isShe(lunar, table.get("立春"))) {
            result.add(chunshe);
        }
        if (!qiushe.isEmpty() && isShe(lunar, table.get("立秋"))) {
            result.add(qiushe);
        }
        return result;
    }

    /**
     * 立春、立秋后的第五个戊日就是社日。
     */
    private static boolean isShe(Lunar lunar, Solar jie) {
        if (jie == null) {
            return false;
        }
        int gan = jie.getLunar().getDayGanIndex();
        // Counts the days from the jie to the first day with stem index 4, counting the jie
        // itself. Stems 0 to 4 give 4 - gan and stems 5 to 9 give 14 - gan, so stem 7 gives 7.
        int offset = 4 - gan;
        if (offset < 0) {
            offset = 14 - gan;
        }
        // Adding 40 steps through four more ten-day cycles to reach the fifth such day, so for
        // stem 7 the match is the jie plus 47 days.
        return lunar.getSolar().toYmd().equals(jie.next(offset + 40).toYmd());
    }

    private static List<String> names(Map<String, List<String>> table, String key) {
        List<String> result = table.get(key);
        return result == null ? new ArrayList<String>() : result;
    }

    private static String first(List<String> names) {
        return names.isEmpty() ? "" : names.get(0);
    }

    private static void append(StringBuilder text, List<String> names) {
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(name);
        }
    }

    private static FestivalBook load(String path) {
        InputStream input = FestivalBook.class.getResourceAsStream(path);
        if (input == null) {
            throw new IllegalStateException("缺少节日文件 " + path);
        }
        FestivalBook book = new FestivalBook();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Lines are trimmed, blank and # lines are skipped, and a [name] line sets the section
            // for the lines that follow. Lines before any header get section "", which add
            // rejects.
            String section = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                    continue;
                }
                book.add(section, line);
            }
        } catch (Exception e) {
            // This also rewraps the IllegalStateException thrown by add, attaching the file path.
            throw new IllegalStateException("读节日文件失败 " + path, e);
        }
        return book;
    }

    private void add(String section, String line) {
        if ("common".equals(section) || "jieqi".equals(section)) {
            if ("jieqi".equals(section)) {
                jieqi.add(line);
            } else {
                common.add(line);
            }
            return;
        }
        int space = line.indexOf(' ');
        // The key runs up to the first space and the value is the trimmed rest, so values may
        // contain spaces. common and jieqi lines are stored whole above.
        if (space <= 0 || space == line.length() - 1) {
            throw new IllegalStateException("节日行格式不对: " + line);
        }
        String key = line.substring(0, space);
        String value = line.substring(space + 1).trim();
        if ("rules".equals(section)) {
            if ("eve".equals(key)) {
                eve = value;
            } else if ("hanshi".equals(key)) {
                hanshi = value;
            } else if ("chunshe".equals(key)) {
                chunshe = value;
            } else if ("qiushe".equals(key)) {
                qiushe = value;
            } else if ("xiaonian".equals(key)) {
                xiaonian = value;
            } else {
                throw new IllegalStateException("未知节日规则: " + key);
            }
            return;
        }

        Map<String, List<String>> target;
        if ("solar".equals(section)) {
            target = solar;
        } else if ("week".equals(section)) {
            target = week;
        } else if ("lunar".equals(section)) {
            target = lunar;
        } else if ("other-solar".equals(section)) {
            target = otherSolar;
        } else if ("other-lunar".equals(section)) {
            target = otherLunar;
        } else {
            throw new IllegalStateException("未知节日分段: " + section);
        }
        // Repeated keys append in file order, so one date can carry several names.
        List<String> names = target.get(key);
        if (names == null) {
            names = new ArrayList<String>();
            target.put(key, names);
        }
        names.add(value);
    }
}
