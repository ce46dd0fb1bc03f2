/*
 * Fetches one day's fortune from an HTTP JSON service and returns it as an immutable Day, or as a
 * Day.fail result when anything goes wrong. load builds the JSON request and hands it to fetch.
 * fetch first tries the address remembered in the static cachedHost. If that fails it races two
 * requests: one by host name, and one that looks the host up with a hand-built DNS query (TCP,
 * then UDP) and connects by address with a Host header. The address found is stored in cachedHost
 * so the next call tries it first. parse and reading map the reply; categoryTrend derives the
 * per-category curves and trendLabels names the seven days.
 */
package com.quatenor.wnl.cc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运势读取器。
 *   1) 记着上次能通的地址，先直接连它；
 *   2) 不通时两条路同时出发：按域名连，以及经解析服务器（默认 8.8.8.8）解出地址后连；
 *   谁先拿到结果用谁，解出来的地址记下，下回先试它。
 *
 * 什么数都取不到时返回一个 error 非 null 的结果。
 * 系统属性 wnl.fortune.host（host[:port]）与 wnl.fortune.resolver（解析服务器地址）可把它指向别处。
 */
public final class FortuneClient {

    private static final String PATH = "/op.php?op=fortune";
    /**
     * Shared across threads: viaAddress sets it on pool threads, and fetch reads it and clears it
     * on failure. It holds a dotted IPv4 string or null; volatile makes a write visible to the
     * next caller.
     */
    private static volatile String cachedHost = null;

    /** 两条路同时出发后，最多等这么久。 */
    private static final long DEADLINE_MS = 4000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Threads are daemons, so race tasks still running after fetch gives up never keep the JVM
     * alive; the cached pool reuses idle threads and otherwise starts new ones.
     */
    private static final ExecutorService RACE = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "wnl-net");
        t.setDaemon(true);
        return t;
    });

    private FortuneClient() {
    }

    /** 一天的运势。 */
    public static final class Day {
        public final int total;
        public final int finance;
        public final int health;
        public final int love;
        public final String caiwei;     // 财位
        public final String peach;      // 桃花方位
        public final String color;      // 幸运色
        public final String content;    // 运势内容
        public final String loveText;   // 爱情运势
        public final String moneyText;  // 财运运势
        public final String healthText; // 健康运势
        /**
         * Length follows whatever JSON array the server sent, and it may be empty; the three
         * category trends always have the same length as this one.
         */
        public final int[] trend;       // 7 天趋势
        public final int[] loveTrend;   // 爱情分类 7 天趋势
        public final int[] moneyTrend;  // 财运分类 7 天趋势
        public final int[] healthTrend; // 健康分类 7 天趋势
        public final String luck;       // 幸运数字，用 ", " 连起来
        public final String error;      // 非 null 表示没读到

        private Day(int total, int finance, int health, int love,
                    String caiwei, String peach, String color, String content,
                    String loveText, String moneyText, String healthText, int[] trend, String luck,
                    String error) {
            this.total = total;
            this.finance = finance;
            this.health = health;
            this.love = love;
            this.caiwei = caiwei;
            this.peach = peach;
            this.color = color;
            this.content = content;
            this.loveText = loveText;
            this.moneyText = moneyText;
            this.healthText = healthText;
            this.trend = trend;
            // Seeds 1, 3 and 5 give each category a different wobble over the same base. Deriving
            // them here means restore and fail get them too, and an empty trend yields empty
            // category trends.
            this.loveTrend = categoryTrend(trend, love, 1);
            this.moneyTrend = categoryTrend(trend, finance, 3);
            this.healthTrend = categoryTrend(trend, health, 5);
            this.luck = luck;
            this.error = error;
        }

        /**
         * Category codes are not the seeds: 1 selects money, 2 selects health, and any other
         * value, including 0, selects love.
         */
        int[] trendFor(int category) {
            if (category == 1) return moneyTrend;
            if (category == 2) return healthTrend;
            return loveTrend;
        }

        /**
         * All scores are zero, all texts are empty and the trend is empty; only error is non-null,
         * which callers use to tell failure apart.
         */
        static Day fail(String reason) {
            return new Day(0, 0, 0, 0,
                    "", "", "", "",
                    "", "", "", new int[0], "", reason);
        }

        /**
         * Rebuilds a successful Day from stored fields; the three part texts come back empty and a
         * null trend becomes an empty array.
         */
        static Day restore(int total, int finance, int health, int love, String caiwei, String peach,
                           String color, String content, int[] trend, String luck) {
            return new Day(total, finance, health, love,
                    caiwei, peach, color, content, "", "", "",
                    trend != null ? trend : new int[0], luck, null);
        }
    }

    /** y/m/d/h/min 是出生时刻，cy/cm/cd 是要算运势的那一天。 */
    public static Day load(String username, int gender,
                           int y, int m, int d, int h, int min,
                           int cy, int cm, int cd) {
        // Any exception, such as a malformed reply or a missing data object, ends in the same
        // generic failure as a null body.
        try {
            JSONObject req = new JSONObject();
            req.put("username", username);
            req.put("gender", String.valueOf(gender));
            req.put("birth_y", y);
            req.put("birth_m", m);
            req.put("birth_d", d);
            req.put("birth_h", h);
            req.put("birth_i", min);
            // Zero-pads the target day, so year 7, month 3, day 9 becomes "0007-03-09".
            req.put("calc_day", String.format(Locale.US, "%04d-%02d-%02d", cy, cm, cd));

            String body = fetch(PATH, "POST", req.toString().getBytes(StandardCharsets.UTF_8));
            if (body == null) return Day.fail("运势暂时没有读到");
            return parse(body);
        } catch (Exception e) {
            return Day.fail("运势暂时没有读到");
        }
    }

    /** 给定日期之后的 7 天；与真正的明天是同一天的那格写成"明天"，其余写"N日"。 */
    public static String[] trendLabels(int y, int m, int d) {
        // Both calendars are pinned to noon, and days are compared by year and day-of-year, so the
        // time of day at the call never changes the match.
        Calendar start = Calendar.getInstance();
        start.set(y, m - 1, d, 12, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Labels start the day after the given date. If the given date is today, label 0 is "明天";
        // after day 31 of a month the next label is "1日".
        start.add(Calendar.DAY_OF_MONTH, 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) {
            boolean isTomorrow = start.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
                    && start.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
            labels[i] = isTomorrow ? "明天" : start.get(Calendar.DAY_OF_MONTH) + "日";
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        return labels;
    }

    // ---------- 解析 ----------

    private static Day parse(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        // A missing code reads as 0 and counts as failure; the server's msg is used when present,
        // otherwise the generic text.
        if (root.optInt("code") != 1) {
            String msg = root.optString("msg", "");
            return Day.fail(msg.isEmpty() ? "运势暂时没有读到" : msg);
        }
        // data and fortune are required and throw when absent; every other field falls back to 0
        // or an empty string.
        JSONObject data = root.getJSONObject("data");
        JSONObject fortune = data.getJSONObject("fortune");
        JSONObject partText = fortune.optJSONObject("part_text");

        JSONArray trend = fortune.optJSONArray("trend_7day");
        int[] levels = trend == null ? new int[0] : new int[trend.length()];
        // Non-numeric entries become 0 here; clamping to 1-5 applies only to the derived category
        // trends, not to this array.
        for (int i = 0; i < levels.length; i++) levels[i] = trend.optInt(i);

        JSONArray nums = fortune.optJSONArray("luck_num");
        StringBuilder luck = new StringBuilder();
        if (nums != null) {
            for (int i = 0; i < nums.length(); i++) {
                if (luck.length() > 0) luck.append(", ");
                // A luck_num of [3, 8] becomes "3, 8"; a missing array gives "".
                luck.append(nums.optInt(i));
            }
        }

        return new Day(
                fortune.optInt("total_score"),
                fortune.optInt("finance_score"),
                fortune.optInt("health_score"),
                fortune.optInt("love_score"),
                fortune.optString("caiwei"),
                fortune.optString("peach_pos"),
                fortune.optString("luck_color"),
                reading(partText, fortune.optString("content")),
                partText == null ? "" : partText.optString("love"),
                partText == null ? "" : partText.optString("money"),
                partText == null ? "" : partText.optString("health"),
                levels,
                luck.toString(),
                null);
    }

    private static String reading(JSONObject partText, String fallback) {
        // Joins the non-empty trimmed sections in the fixed order open, work, money, love, health,
        // with no separator. content is used only when part_text is absent or every section is
        // blank.
        if (partText == null) return fallback == null ? "" : fallback;
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"open", "work", "money", "love", "health"}) {
            String value = partText.optString(key, "").trim();
            if (!value.isEmpty()) {
                out.append(value);
            }
        }
        return out.length() == 0 ? (fallback == null ? "" : fallback) : out.toString();
    }

    /** 以总趋势为底，按分类分数平移，再加一点随 seed 变化的起伏，限制在 1-5。 */
    private static int[] categoryTrend(int[] base, int score, int seed) {
        if (base == null || base.length == 0) return new int[0];

        // The average of the base is what gets moved onto the target; an empty base returned early
        // above, so the division never divides by zero.
        double avg = 0;
        for (int value : base) avg += value;
        avg /= base.length;

        // Maps a score of 0-100 onto the 1-5 scale: score 75 gives target 4.0, and a base
        // averaging 3.0 then gets offset +1.0.
        double target = (score / 25.0) + 1.0;
        double offset = target - avg;
        int[] out = new int[base.length];
        for (int i = 0; i < out.length; i++) {
            // (3i+seed)%5 is never negative, so wave is one of -0.7, -0.35, 0, 0.35 or 0.7. For
            // seed 1, i=0 gives -0.35; with base 2 and offset 1.0 the value 2.65 rounds to 3.
            double wave = (((i * 3) + seed) % 5 - 2) * 0.35;
            int value = (int) Math.round(base[i] + offset + wave);
            // Clamping keeps out-of-range scores or base values, such as 140 or a negative, inside
            // 1-5.
            if (value < 1) value = 1;
            if (value > 5) value = 5;
            out[i] = value;
        }
        return out;
    }

    // ---------- 取数 ----------
    //
    // 按地址连时在请求头里带上域名作为 Host。

    static String get(String path) {
        // A null body means no Content-Type and no output stream in exchange.
        return fetch(path, "GET", null);
    }

    /**
     * Returns the reply body or null. A reply from the cached address skips the race entirely.
     */
    private static String fetch(final String path, final String method, final byte[] body) {
        String cached = cachedHost;
        if (cached != null) {
            // Connecting by address needs host() as the Host header; this attempt allows the
            // longer 4000 ms timeout.
            String reply = exchange("http://" + cached + path, host(), method, body, 4000);
            if (reply != null) return reply;
            // The address is cleared only if it still matches what was tried, so an address stored
            // meanwhile by another call's viaAddress is kept.
            if (cached.equals(cachedHost)) cachedHost = null;
        }

        // The by-name attempt gets 1200 ms per connect and per read, shorter than the address
        // path's 4000 ms.
        final int timeout = 1200;
        Future<String> direct = RACE.submit(() -> exchange("http://" + host() + path, null, method, body, timeout));
        Future<String> resolved = RACE.submit(() -> viaAddress(path, method, body));

        // Polls every 30 ms for up to DEADLINE_MS. A null reply from one path keeps waiting on the
        // other, and null is returned only when both are done or time runs out. Direct is checked
        // first, so it wins a tie. On timeout neither future is cancelled, so viaAddress may still
        // set cachedHost afterwards.
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        try {
            while (System.currentTimeMillis() < deadline) {
                if (direct.isDone()) {
                    String reply = direct.get();
                    if (reply != null) {
                        // cancel(true) interrupts the losing task's thread.
                        resolved.cancel(true);
                        return reply;
                    }
                }
                if (resolved.isDone()) {
                    String reply = resolved.get();
                    if (reply != null) {
                        direct.cancel(true);
                        return reply;
                    }
                }
                if (direct.isDone() && resolved.isDone()) return null;
                Thread.sleep(30);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String viaAddress(String path, String method, byte[] body) {
        // TCP lookup comes first; UDP is tried only if TCP yields nothing.
        String ip = resolveTcp(host());
        if (ip == null) ip = resolveUdp(host());
        if (ip == null) return null;
        // The address is stored before the request is made, so even an unreachable address is
        // tried first next time and only then cleared by fetch.
        cachedHost = ip;
        return exchange("http://" + ip + path, host(), method, body, 4000);
    }

    private static String host() {
        // Read on every call, so a change to the property applies to the next request.
        return System.getProperty("wnl.fortune.host", "fortune-api.example");
    }

    private static InetAddress resolver() throws Exception {
        // A literal address such as the default is parsed without a lookup; a name here would go
        // through the system resolver.
        return InetAddress.getByName(System.getProperty("wnl.fortune.resolver", "8.8.8.8"));
    }

    /**
     * Returns null for any exception or any status other than 200, including other 2xx codes; the
     * connection is disconnected on every path.
     */
    private static String exchange(String url, String hostHeader, String method, byte[] body, int timeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            }
            if (hostHeader != null) {
                conn.setRequestProperty("Host", hostHeader);
            }
            if (body != null) {
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() != 200) return null;

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---------- 自己解 DNS ----------
    //
    // 向解析服务器查 A 记录，先走 TCP，不行再走 UDP。

    private static String resolveUdp(String host) {
        DatagramSocket socket = null;
        try {
            // Each query carries a fresh random id, checked against the reply by sameId.
            byte[] query = dnsQuery(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(800);
            InetAddress dns = resolver();
            // Connecting restricts which datagrams the socket accepts; the source check below
            // repeats this for the received packet.
            socket.connect(dns, 53);
            socket.send(new DatagramPacket(query, query.length, dns, 53));

            // 512 bytes is the classic UDP DNS limit; a longer reply is cut off, and dnsAddress
            // then stays within pkt.getLength(). There is one 800 ms attempt and no retry.
            byte[] answer = new byte[512];
            DatagramPacket pkt = new DatagramPacket(answer, answer.length);
            socket.receive(pkt);
            if (!dns.equals(pkt.getAddress()) || pkt.getPort() != 53) return null;
            if (!sameId(query, pkt.getData(), pkt.getLength())) return null;
            return dnsAddress(pkt.getData(), pkt.getLength());
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    private static String resolveTcp(String host) {
        Socket socket = null;
        try {
            byte[] query = dnsQuery(host);
            socket = new Socket();
            // One 1500 ms budget for connecting, and the same again for each blocking read.
            socket.connect(new InetSocketAddress(resolver(), 53), 1500);
            socket.setSoTimeout(1500);

            // TCP 上的 DNS 报文前面带两字节长度
            OutputStream out = socket.getOutputStream();
            // Big-endian two-byte length: the default host gives a 37-byte query (12 header, 12 +
            // 8 label bytes, 1 terminator, 4 type/class), sent as 0x00 0x25.
            out.write((query.length >> 8) & 0xFF);
            out.write(query.length & 0xFF);
            out.write(query);
            out.flush();

            InputStream in = socket.getInputStream();
            int hi = in.read();
            int lo = in.read();
            if (hi < 0 || lo < 0) return null;
            int length = (hi << 8) | lo;
            // A reply no longer than the 12-byte header, or longer than 2048 bytes, is rejected
            // before any buffer is allocated.
            if (length <= 12 || length > 2048) return null;

            byte[] answer = new byte[length];
            int offset = 0;
            // read may return fewer bytes than asked, so the loop runs until the whole declared
            // length has arrived.
            while (offset < answer.length) {
                int read = in.read(answer, offset, answer.length - offset);
                if (read < 0) return null;
                offset += read;
            }
            if (!sameId(query, answer, answer.length)) return null;
            return dnsAddress(answer, answer.length);
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static byte[] dnsQuery(String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 16-bit id is written high byte first.
        int id = RANDOM.nextInt(0x10000);
        out.write((id >> 8) & 0xFF);
        out.write(id & 0xFF);   // 报文 id
        // Flag bytes 0x01 0x00 set only the recursion-desired bit.
        out.write(0x01);
        out.write(0x00);   // 要递归
        out.write(0x00);
        out.write(0x01);   // 就一个问题
        out.write(0x00);
        out.write(0x00);   // 0 条答
        out.write(0x00);
        out.write(0x00);   // 0 条权威
        out.write(0x00);
        out.write(0x00);   // 0 条附加
        // Each dot-separated label is written as its byte length followed by its bytes; the split
        // drops a trailing dot's empty label.
        for (String part : host.split("\\.")) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0x00);   // 名字写完
        out.write(0x00);
        out.write(0x01);   // A 记录
        out.write(0x00);
        out.write(0x01);   // IN 类
        return out.toByteArray();
    }

    /** 回信的报文 id 是否与所发的相同。 */
    private static boolean sameId(byte[] query, byte[] answer, int length) {
        // Only the two id bytes are compared; the rest of the header is checked by dnsAddress.
        return length >= 2 && answer[0] == query[0] && answer[1] == query[1];
    }

    /** 取回信里第一条 A 记录的地址；出错或没有时返回 null。 */
    private static String dnsAddress(byte[] message, int length) {
        // The low four bits of byte 3 are the response code; anything but 0 means no usable
        // answer.
        if (length < 12 || (message[3] & 0x0F) != 0) return null;
        // Answer count from bytes 6-7; the question count is not read, because exactly one
        // question was sent.
        int answers = ((message[6] & 0xFF) << 8) | (message[7] & 0xFF);
        int offset = 12;
        // Skips the single question: its name, then four bytes of type and class.
        offset = skipName(message, length, offset);
        if (offset < 0 || offset + 4 > length) return null;
        offset += 4;

        for (int i = 0; i < answers; i++) {
            offset = skipName(message, length, offset);
            // Every answer record has ten fixed bytes after its name: type (2), class (2), TTL (4)
            // and data length (2), so type sits at offset and length at offset+8.
            if (offset < 0 || offset + 10 > length) return null;
            int type = ((message[offset] & 0xFF) << 8) | (message[offset + 1] & 0xFF);
            int rdLength = ((message[offset + 8] & 0xFF) << 8) | (message[offset + 9] & 0xFF);
            offset += 10;
            if (offset + rdLength > length) return null;
            if (type == 1 && rdLength == 4) {
                return (message[offset] & 0xFF) + "."
                        + (message[offset + 1] & 0xFF) + "."
                        + (message[offset + 2] & 0xFF) + "."
                        + (message[offset + 3] & 0xFF);
            }
            offset += rdLength;
        }
        return null;
    }

    /** 跳过一个域名（含压缩指针），返回其后的位置；越界时返回 -1。 */
    private static int skipName(byte[] message, int length, int offset) {
        // With labels of 11 and 7 bytes starting at offset 12, this returns 12 + 12 + 8 + 1 = 33.
        while (offset < length) {
            int size = message[offset] & 0xFF;
            if (size == 0) return offset + 1;
            // The top two bits set mark a two-byte pointer, which always ends the name. The
            // returned offset is not bounds-checked here; dnsAddress checks it.
            if ((size & 0xC0) == 0xC0) return offset + 2;
            offset += size + 1;
        }
        return -1;
    }
}
