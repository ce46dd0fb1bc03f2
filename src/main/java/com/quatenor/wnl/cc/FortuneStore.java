/*
 * Stores fortune profiles, the selected profile id and cached daily readings as JSON strings in
 * one private SharedPreferences file. Profiles sit in a JSON array under "users" with short field
 * keys, the selection sits under "selected", and readings sit in a JSON object under "days" keyed
 * by cacheKey. Every profile read goes through users(), which first converts an older
 * single-profile layout. Parse and write errors are swallowed, so a read yields an empty or
 * partial list or null, and a failed write is dropped. Birth dates are checked against a range
 * from YEAR_MIN up to yesterday.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FortuneStore {
    /**
     * Earliest birth year that withinBirth accepts.
     */
    static final int YEAR_MIN = 1901;
    private static final String PREFS = "fortune";

    /**
     * Immutable profile. Its id is the creation time in milliseconds when made by add, or 1 when
     * made by migrate.
     */
    public static final class User {
        public final long id;
        public final String name;
        public final int gender;
        public final int year;
        public final int month;
        public final int day;
        public final int hour;
        public final int minute;

        public User(long id, String name, int gender, int year, int month, int day, int hour, int minute) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
        }
    }

    private FortuneStore() {
    }

    /**
     * Fields missing from the JSON fall back to 0 or an empty string. If parsing fails partway,
     * the list keeps the profiles read before the failure.
     */
    public static List<User> users(Context context) {
        SharedPreferences prefs = prefs(context);
        migrate(prefs);
        List<User> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("users", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                list.add(new User(object.optLong("id"), object.optString("name"), object.optInt("gender"), object.optInt("y"), object.optInt("m"), object.optInt("d"), object.optInt("h"), object.optInt("i")));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Re-parses every profile on each call. It returns null when no profile matches the stored id,
     * which includes an id of 0 after the last profile is removed.
     */
    public static User selected(Context context) {
        long id = prefs(context).getLong("selected", 0);
        for (User user : users(context)) {
            if (user.id == id) return user;
        }
        return null;
    }

    /**
     * The id is not checked against the list; an unknown id simply makes selected() return null.
     */
    public static void select(Context context, long id) {
        prefs(context).edit().putLong("selected", id).apply();
    }

    /**
     * The new profile is appended and made the selection in the same write.
     */
    public static User add(Context context, String name, int gender, int year, int month, int day, int hour, int minute) {
        List<User> list = users(context);
        User user = new User(System.currentTimeMillis(), name, gender, year, month, day, hour, minute);
        list.add(user);
        save(context, list, user.id);
        return user;
    }

    /**
     * Rebuilds a Day from its stored fields. Any parse failure, including bad JSON under "days",
     * counts as a cache miss.
     */
    public static FortuneClient.Day cached(Context context, User user, int year, int month, int day) {
        try {
            JSONObject days = new JSONObject(prefs(context).getString("days", "{}"));
            JSONObject object = days.optJSONObject(cacheKey(user, year, month, day));
            if (object == null) return null;
            JSONArray trendArray = object.optJSONArray("trend");
            // With no stored trend the array has length 0, so the loop never touches the null
            // JSONArray.
            int[] trend = new int[trendArray == null ? 0 : trendArray.length()];
            for (int i = 0; i < trend.length; i++) trend[i] = trendArray.optInt(i);
            return FortuneClient.Day.restore(object.optInt("total"), object.optInt("finance"),
                    object.optInt("health"), object.optInt("love"), object.optString("caiwei"),
                    object.optString("peach"), object.optString("color"), object.optString("content"),
                    trend, object.optString("luck"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads, modifies and rewrites the whole "days" object, pruning it before each save so the
     * stored map does not keep growing.
     */
    public static void remember(Context context, User user, int year, int month, int day,
                                FortuneClient.Day value) {
        // Error results are never stored, so a cache hit is always a good reading.
        if (value == null || value.error != null) return;
        try {
            SharedPreferences prefs = prefs(context);
            JSONObject days = new JSONObject(prefs.getString("days", "{}"));
            JSONObject object = new JSONObject();
            object.put("total", value.total);
            object.put("finance", value.finance);
            object.put("health", value.health);
            object.put("love", value.love);
            object.put("caiwei", value.caiwei);
            object.put("peach", value.peach);
            object.put("color", value.color);
            object.put("content", value.content);
            object.put("luck", value.luck);
            JSONArray trend = new JSONArray();
            if (value.trend != null) for (int item : value.trend) trend.put(item);
            object.put("trend", trend);
            days.put(cacheKey(user, year, month, day), object);
            prune(days);
            prefs.edit().putString("days", days.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * If the removed profile was selected, the selection moves to the first remaining profile, or
     * to 0 when none are left. For example, removing the selected B from A, B, C selects A.
     */
    public static void remove(Context context, long id) {
        List<User> list = users(context);
        SharedPreferences prefs = prefs(context);
        long selected = prefs.getLong("selected", 0);
        List<User> kept = new ArrayList<>();
        for (User user : list) if (user.id != id) kept.add(user);
        long next = selected == id ? (kept.isEmpty() ? 0 : kept.get(0).id) : selected;
        save(context, kept, next);
    }

    /**
     * Noon of yesterday in local time. Noon matches the time withinBirth sets, so whole days are
     * compared.
     */
    public static Calendar latestBirth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal;
    }

    /**
     * Accepts a 1-based month. The calendar is non-lenient, so impossible dates such as February
     * 30 fail validation and return false. A valid date passes when its year is at least YEAR_MIN
     * and it is no later than yesterday.
     */
    public static boolean withinBirth(int year, int month, int day) {
        Calendar latest = latestBirth();
        Calendar selected = Calendar.getInstance();
        selected.setLenient(false);
        try {
            // Calendar months are 0-based, so month 1 becomes 0.
            selected.set(year, month - 1, day, 12, 0, 0);
            selected.set(Calendar.MILLISECOND, 0);
            // Forces the fields to be computed, which is when a non-lenient calendar throws on an
            // invalid date.
            selected.getTime();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        if (year < YEAR_MIN) return false;
        return !selected.after(latest);
    }

    /**
     * Writes the profiles and the selection in one edit so they stay consistent. If building the
     * JSON fails, nothing is written.
     */
    private static void save(Context context, List<User> list, long selected) {
        JSONArray array = new JSONArray();
        try {
            for (User user : list) {
                JSONObject object = new JSONObject();
                object.put("id", user.id);
                object.put("name", user.name);
                object.put("gender", user.gender);
                object.put("y", user.year);
                object.put("m", user.month);
                object.put("d", user.day);
                object.put("h", user.hour);
                object.put("i", user.minute);
                array.put(object);
            }
        } catch (Exception ignored) {
            return;
        }
        prefs(context).edit().putString("users", array.toString()).putLong("selected", selected).apply();
    }

    /**
     * Runs only while "users" is absent. The older layout kept a single profile as flat keys. When
     * no name is stored it writes an empty array so the check is not repeated. Otherwise the
     * single profile becomes id 1 and is selected.
     */
    private static void migrate(SharedPreferences prefs) {
        if (prefs.contains("users")) return;
        String name = prefs.getString("name", "");
        if (name == null || name.isEmpty()) {
            prefs.edit().putString("users", "[]").apply();
            return;
        }
        User user = new User(1, name, prefs.getInt("gender", 0), prefs.getInt("y", 2000),
                prefs.getInt("m", 1), prefs.getInt("d", 1), prefs.getInt("h", 0), prefs.getInt("i", 0));
        JSONArray array = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("id", user.id);
            object.put("name", user.name);
            object.put("gender", user.gender);
            object.put("y", user.year);
            object.put("m", user.month);
            object.put("d", user.day);
            object.put("h", user.hour);
            object.put("i", user.minute);
            array.put(object);
        } catch (Exception ignored) {
            return;
        }
        prefs.edit().putString("users", array.toString()).putLong("selected", user.id).apply();
    }

    // Key format: name|gender|birthYear-birthMonth-birthDay birthHour:birthMinute|yyyy-MM-dd, all
    // that the request sends, so two people with the same name never share a reading.
    private static String cacheKey(User user, int year, int month, int day) {
        // Only the target date is zero-padded: birth month 5 stays "5" while target month 3
        // becomes "03".
        return user.name + "|" + user.gender + "|" + user.year + "-" + user.month + "-" + user.day + " "
                + user.hour + ":" + user.minute + "|" + String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Drops every entry whose target date lies more than 62 days before or after now, and every
     * entry whose key cannot be parsed.
     */
    private static void prune(JSONObject days) {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, -62);
        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.DAY_OF_MONTH, 62);
        List<String> expired = new ArrayList<>();
        Iterator<String> keys = days.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // lastIndexOf is used so that a '|' inside a name cannot be mistaken for the separator
            // before the target date.
            int separator = key.lastIndexOf('|');
            if (separator < 0 || separator == key.length() - 1) {
                expired.add(key);
                continue;
            }
            // The target part is zero-padded yyyy-MM-dd, so a well-formed key always splits into
            // exactly three numbers.
            String[] parts = key.substring(separator + 1).split("-");
            if (parts.length != 3) {
                expired.add(key);
                continue;
            }
            try {
                Calendar value = Calendar.getInstance();
                value.setLenient(false);
                value.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2]), 12, 0, 0);
                value.getTime();
                // The entry's date is set at noon while the bounds keep the current time of day,
                // so each bound can shift by part of a day.
                if (value.before(cutoff) || value.after(latest)) expired.add(key);
            } catch (RuntimeException ignored) {
                // Non-numeric parts and invalid dates land here, and such keys are removed as
                // unusable.
                expired.add(key);
            }
        }
        for (String key : expired) days.remove(key);
    }

    /**
     * Every method shares this one file, opened in private mode.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
