// Stand-in for the fortune and update backend used by the app's FortuneClient and AppUpdate,
// for local runs and tests. Not the real service: readings are computed here from the request.
package com.quatenor.wnl.cc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /op.php?op=fortune  body {"username","gender","birth_y".."birth_i","calc_day"} -> daily reading
 * GET  /cache/hl/up.json   -> {"up": version, "down": downloadUrl}
 * Every reading is a pure function of the person (username, gender, birth time) and the day.
 */
public final class FortuneServer {

    private static final String[] DIRS = {"正东", "东南", "正南", "西南", "正西", "西北", "正北", "东北"};
    private static final String[] COLORS = {"红色", "黄色", "绿色", "蓝色", "白色", "紫色", "橙色", "黑色"};
    // Phrase lists by score band: [low (<40), middle (40-69), high (>=70)][variant].
    private static final String[][] OPEN = {
            {"今天整体运势偏弱，宜守不宜攻。", "今日诸事多阻，放慢脚步为上。"},
            {"今天整体运势平稳，按部就班即可。", "今日运势中规中矩，小事顺手。"},
            {"今天整体运势旺盛，适合主动出击。", "今日气场强劲，诸事多有助力。"}};
    private static final String[][] WORK = {
            {"工作上易出差错，重要决定宜缓。", "工作进展迟缓，多与同事核对细节。"},
            {"工作按计划推进，少有波折。", "工作中规中矩，耐心处理琐事。"},
            {"工作效率高，提出的想法容易被采纳。", "工作顺利，适合推进搁置已久的事。"}};
    private static final String[][] MONEY = {
            {"财运低迷，避免冲动消费和借贷。", "钱财易有意外支出，宜精打细算。"},
            {"财运平平，收支大体平衡。", "正财稳定，偏财莫强求。"},
            {"财运亨通，或有意外进账。", "投资眼光不错，正财偏财皆有收获。"}};
    private static final String[][] LOVE = {
            {"感情上易生误会，多些耐心沟通。", "桃花运弱，单身者不妨先充实自己。"},
            {"感情平稳，相处温和。", "恋爱运一般，小惊喜能增进感情。"},
            {"桃花旺盛，单身者有机会遇到心仪对象。", "感情甜蜜，适合约会表白。"}};
    private static final String[][] HEALTH = {
            {"健康需留意，注意休息，少熬夜。", "身体易疲劳，饮食宜清淡。"},
            {"健康状况平稳，适度运动即可。", "精神尚可，注意劳逸结合。"},
            {"精力充沛，身体状态良好。", "健康运佳，适合户外活动。"}};

    private final HttpServer server;
    private final String version;
    private final String downloadUrl;

    private FortuneServer(HttpServer server, String version, String downloadUrl) {
        this.server = server;
        this.version = version == null ? "" : version;
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
    }

    public static FortuneServer start(int port, String version, String downloadUrl) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FortuneServer fs = new FortuneServer(http, version, downloadUrl);
        http.createContext("/", fs::handle);
        http.start();
        return fs;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        FortuneServer fs = start(port, args.length > 1 ? args[1] : "1.0.0", args.length > 2 ? args[2] : "");
        System.out.println("fortune stand-in on http://127.0.0.1:" + fs.port());
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            if ("/op.php".equals(path) && query != null && ("&" + query + "&").contains("&op=fortune&")) {
                if (!"POST".equals(method)) { send(ex, 405, "{\"code\":0,\"msg\":\"请使用 POST\"}"); return; }
                send(ex, 200, fortune(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if ("/cache/hl/up.json".equals(path) && "GET".equals(method)) {
                send(ex, 200, "{\"up\":" + quote(version) + ",\"down\":" + quote(downloadUrl) + "}");
            } else {
                send(ex, 404, "{\"code\":0,\"msg\":\"not found\"}");
            }
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    // ---------- fortune ----------

    static String fortune(String body) {
        Map<String, Object> req;
        try { req = readFlat(body); } catch (IllegalArgumentException e) { return fail("请求格式不正确"); }
        Object name = req.get("username");
        if (!(name instanceof String) || ((String) name).isBlank()) return fail("缺少用户名");
        String username = ((String) name).trim();
        Integer y = num(req, "birth_y"), m = num(req, "birth_m"), d = num(req, "birth_d");
        Integer h = num(req, "birth_h"), mi = num(req, "birth_i");
        Object calc = req.get("calc_day");
        LocalDate birth, day;
        try {
            if (y == null || m == null || d == null || h == null || mi == null || !(calc instanceof String)
                    || h < 0 || h > 23 || mi < 0 || mi > 59) return fail("日期不正确");
            if (!((String) calc).matches("\\d{4}-\\d{2}-\\d{2}")) return fail("日期不正确");
            birth = LocalDate.of(y, m, d);
            day = LocalDate.parse((String) calc); // ISO_LOCAL_DATE is strict: 2025-02-30 is rejected
        } catch (DateTimeException e) {
            return fail("日期不正确");
        }
        String gender = String.valueOf(req.getOrDefault("gender", ""));
        long person = fnv(username + "|" + gender + "|" + birth + " " + h + ":" + mi);
        // Birth time of day shifts the cycles by a fraction of a day.
        double age = ChronoUnit.DAYS.between(birth, day) + (h * 60 + mi) / 1440.0;

        long e = day.toEpochDay();
        int[] s = scores(person, age, e);
        int total = s[0], finance = s[1], health = s[2], love = s[3];
        String caiwei = DIRS[pick(person, e, 11, DIRS.length)];
        String peach = DIRS[pick(person, e, 12, DIRS.length)];
        String color = COLORS[pick(person, e, 13, COLORS.length)];
        int[] trend = new int[7];
        for (int i = 1; i <= 7; i++) trend[i - 1] = 1 + scores(person, age + i, e + i)[0] * 5 / 101;
        // 2 or 3 lucky digits; a step coprime with 10 keeps them distinct.
        int count = 2 + pick(person, e, 14, 2), first = pick(person, e, 15, 10);
        int step = new int[]{1, 3, 7, 9}[pick(person, e, 16, 4)];
        StringBuilder luck = new StringBuilder();
        for (int i = 0; i < count; i++) luck.append(i > 0 ? "," : "").append((first + i * step) % 10);

        String open = username + "，" + phrase(OPEN, total, person, e, 21);
        String work = phrase(WORK, (total + finance) / 2, person, e, 22);
        String money = phrase(MONEY, finance, person, e, 23);
        String loveText = phrase(LOVE, love, person, e, 24);
        String healthText = phrase(HEALTH, health, person, e, 25);
        String content = day + " 综合运势" + total + "分。财位在" + caiwei + "，桃花在" + peach + "，幸运色为" + color + "。";

        return "{\"code\":1,\"data\":{\"fortune\":{\"total_score\":" + total + ",\"finance_score\":" + finance
                + ",\"health_score\":" + health + ",\"love_score\":" + love
                + ",\"caiwei\":" + quote(caiwei) + ",\"peach_pos\":" + quote(peach) + ",\"luck_color\":" + quote(color)
                + ",\"content\":" + quote(content) + ",\"part_text\":{\"open\":" + quote(open) + ",\"work\":" + quote(work)
                + ",\"money\":" + quote(money) + ",\"love\":" + quote(loveText) + ",\"health\":" + quote(healthText)
                + "},\"trend_7day\":" + Arrays.toString(trend).replace(" ", "")
                + ",\"luck_num\":[" + luck + "]}}}";
    }

    /**
     * total, finance, health, love for one day: three personal cycles (23, 28 and 33 days from the
     * birth time, each with a per-person phase) plus daily jitter. The lowest bit follows the day's
     * parity, so no score repeats on two consecutive days.
     */
    private static int[] scores(long person, double age, long epochDay) {
        double[] periods = {33, 23, 28}; // finance, health, love
        int[] out = new int[4];
        int sum = 0;
        for (int k = 0; k < 3; k++) {
            double phase = 2 * Math.PI * (pick(person, 0, 31 + k, 1000) / 1000.0);
            double wave = Math.sin(2 * Math.PI * age / periods[k] + phase);
            int v = (int) Math.round(55 + 30 * wave + pick(person, epochDay, 1 + k, 31) - 15);
            out[k + 1] = withParity(v, epochDay);
            sum += out[k + 1];
        }
        // The average of three cycles is flat, so widen it again around the middle.
        int widened = (int) Math.round(50 + 1.6 * (sum / 3.0 - 55));
        out[0] = withParity(widened + pick(person, epochDay, 4, 25) - 12, epochDay);
        return out;
    }

    private static int withParity(int v, long epochDay) {
        v = Math.max(0, Math.min(100, v));
        v = (v & ~1) | (int) (epochDay & 1);
        return v > 100 ? 99 : v;
    }

    private static String phrase(String[][] bands, int score, long person, long day, int tag) {
        String[] band = bands[score < 40 ? 0 : score < 70 ? 1 : 2];
        return band[pick(person, day, tag, band.length)];
    }

    /** Deterministic choice in [0, n) from person, day and a tag naming what is being chosen. */
    private static int pick(long person, long day, int tag, int n) {
        return (int) Long.remainderUnsigned(mix(person ^ mix(day * 0x9E3779B97F4A7C15L + tag)), n);
    }

    private static long mix(long z) { // splitmix64 finaliser
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long fnv(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) { h ^= b & 0xff; h *= 0x100000001b3L; }
        return h;
    }

    private static String fail(String msg) { return "{\"code\":0,\"msg\":" + quote(msg) + "}"; }

    // ---------- flat JSON ----------

    /** An int from a JSON number or a numeric string; null when missing or not a whole number. */
    private static Integer num(Map<String, Object> req, String key) {
        Object v = req.get(key);
        try {
            if (v instanceof BigDecimal) return ((BigDecimal) v).intValueExact();
            if (v instanceof String && ((String) v).trim().matches("-?\\d{1,9}")) {
                return Integer.parseInt(((String) v).trim());
            }
        } catch (ArithmeticException ignored) { }
        return null;
    }

    /** Reads one JSON object whose values are strings, numbers, true/false or null. */
    static Map<String, Object> readFlat(String s) {
        Map<String, Object> out = new LinkedHashMap<>();
        int[] at = {skip(s, 0)};
        expect(s, at, '{');
        if (peek(s, at) == '}') { at[0]++; } else {
            while (true) {
                String key = readString(s, at);
                expect(s, at, ':');
                char c = peek(s, at);
                Object value;
                if (c == '"') value = readString(s, at);
                else {
                    int start = at[0];
                    while (at[0] < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(at[0])) >= 0) at[0]++;
                    String tok = s.substring(start, at[0]);
                    if (tok.equals("true") || tok.equals("false")) value = Boolean.valueOf(tok);
                    else if (tok.equals("null")) value = null;
                    else if (tok.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) value = new BigDecimal(tok);
                    else throw new IllegalArgumentException("bad value at " + start);
                }
                out.put(key, value);
                char sep = peek(s, at);
                at[0]++;
                if (sep == '}') break;
                if (sep != ',') throw new IllegalArgumentException("expected , or }");
            }
        }
        if (skip(s, at[0]) != s.length()) throw new IllegalArgumentException("trailing data");
        return out;
    }

    private static String readString(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (at[0] >= s.length()) throw new IllegalArgumentException("unterminated string");
            char c = s.charAt(at[0]++);
            if (c == '"') return sb.toString();
            if (c < 0x20) throw new IllegalArgumentException("control character in string");
            if (c != '\\') { sb.append(c); continue; }
            if (at[0] >= s.length()) throw new IllegalArgumentException("bad escape");
            char e = s.charAt(at[0]++);
            int i = "\"\\/bfnrt".indexOf(e);
            if (i >= 0) sb.append("\"\\/\b\f\n\r\t".charAt(i));
            else if (e == 'u' && at[0] + 4 <= s.length() && s.substring(at[0], at[0] + 4).matches("[0-9a-fA-F]{4}")) {
                sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                at[0] += 4;
            } else throw new IllegalArgumentException("bad escape");
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        return i;
    }

    private static char peek(String s, int[] at) {
        at[0] = skip(s, at[0]);
        if (at[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(at[0]);
    }

    private static void expect(String s, int[] at, char c) {
        if (peek(s, at) != c) throw new IllegalArgumentException("expected " + c);
        at[0]++;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
