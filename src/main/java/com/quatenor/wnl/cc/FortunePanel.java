/*
 * Runs a daily fortune screen. It shows the selected profile and, for the target date given to
 * show(), binds either a stored reading or one fetched off the main thread. Fetches run on one
 * static single-thread executor, so they queue in submission order. Each result is posted back to
 * the main looper, and a request counter drops any result that a later load has overtaken. The
 * last result is kept so tab taps and language refreshes can rebind without another load, and the
 * selected category picks which trend series the chart draws.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FortunePanel {

    /**
     * Static, so every panel instance shares this one worker thread and its queue of fetches.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView avatar;
    private final TextView nameText;
    private final TextView genderText;
    private final TextView birthText;
    private final TextView hintText;
    private final View body;
    private final FortuneRing ring;
    private final FortuneBar financeBar;
    private final FortuneBar healthBar;
    private final FortuneBar loveBar;
    private final TextView financeText;
    private final TextView healthText;
    private final TextView loveText;
    private final TextView loveTab;
    private final TextView moneyTab;
    private final TextView healthTab;
    private final FortuneChart chart;
    private final TextView caiweiText;
    private final TextView peachText;
    private final TextView luckText;
    private final TextView colorText;
    private final TextView contentText;

    /**
     * Index handed to trendFor: the tab listeners map 0 to love, 1 to money and 2 to health. It
     * starts at 0, so the love tab is highlighted first.
     */
    private int category;
    /**
     * Every load path increments this. A background result applies only if the number it captured
     * still equals this value, so only the newest request can change the views.
     */
    private int requestId;
    /**
     * A value of 0 means no target date has been given yet. load() then shows the waiting hint
     * instead of fetching.
     */
    private int calcYear;
    private int calcMonth;
    private int calcDay;
    /**
     * Holds the last cached or fetched result, which may carry an error. Rebinding only happens
     * when error is null.
     */
    private FortuneClient.Day fortune;

    /**
     * onCreate runs when the add button is tapped. Tabs and profile are painted at once, so they
     * are filled before show() is first called.
     */
    public FortunePanel(View root, Runnable onCreate) {
        context = root.getContext();
        avatar = root.findViewById(R.id.fortuneAvatar);
        nameText = root.findViewById(R.id.fortuneName);
        genderText = root.findViewById(R.id.fortuneGender);
        birthText = root.findViewById(R.id.fortuneBirth);
        hintText = root.findViewById(R.id.fortuneHint);
        body = root.findViewById(R.id.fortuneBody);
        ring = root.findViewById(R.id.fortuneRing);
        financeBar = root.findViewById(R.id.fortuneFinanceBar);
        healthBar = root.findViewById(R.id.fortuneHealthBar);
        loveBar = root.findViewById(R.id.fortuneLoveBar);
        financeText = root.findViewById(R.id.fortuneFinanceText);
        healthText = root.findViewById(R.id.fortuneHealthText);
        loveText = root.findViewById(R.id.fortuneLoveText);
        loveTab = root.findViewById(R.id.fortuneLoveTab);
        moneyTab = root.findViewById(R.id.fortuneMoneyTab);
        healthTab = root.findViewById(R.id.fortuneHealthTab);
        chart = root.findViewById(R.id.fortuneChart);
        caiweiText = root.findViewById(R.id.fortuneCaiwei);
        peachText = root.findViewById(R.id.fortunePeach);
        luckText = root.findViewById(R.id.fortuneLuck);
        colorText = root.findViewById(R.id.fortuneColor);
        contentText = root.findViewById(R.id.fortuneContent);

        root.findViewById(R.id.fortuneAdd).setOnClickListener(v -> onCreate.run());
        loveTab.setOnClickListener(v -> selectCategory(0));
        moneyTab.setOnClickListener(v -> selectCategory(1));
        healthTab.setOnClickListener(v -> selectCategory(2));

        paintCategory();
        paintProfile();
    }

    /**
     * Calling this again with another date makes any fetch still running stale, because load()
     * bumps requestId.
     */
    public void show(int year, int month, int day) {
        calcYear = year;
        calcMonth = month;
        calcDay = day;
        load();
    }

    /**
     * Repaints the profile and tabs, and the held reading if it is good, then invalidates the
     * chart so it draws again.
     */
    public void refreshLanguage() {
        paintProfile();
        paintCategory();
        if (fortune != null && fortune.error == null) bind(fortune);
        chart.invalidate();
    }

    /**
     * Only rebinds the held reading; no fetch is needed because one Day supplies the trend for
     * every category.
     */
    private void selectCategory(int value) {
        category = value;
        paintCategory();
        if (fortune != null && fortune.error == null) bind(fortune);
    }

    /**
     * Takes one of three paths: with no profile or no date it shows a hint; on a cache hit it
     * binds at once; otherwise it fetches in the background.
     */
    private void load() {
        FortuneStore.User user = FortuneStore.selected(context);
        paintProfile();
        if (user == null || calcYear == 0) {
            // Bumped so that a network load still in flight does not show its reading over this.
            requestId++;
            body.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            Chinese.set(hintText, user == null ? "添加出生信息后查看运势" : "正在读取运势");
            return;
        }
        // Looks up a stored reading for this profile and target date; a hit skips the network
        // entirely.
        FortuneClient.Day cached = FortuneStore.cached(context, user, calcYear, calcMonth, calcDay);
        if (cached != null) {
            // Bumped so that an older fetch still queued cannot later overwrite this cached
            // reading.
            requestId++;
            fortune = cached;
            hintText.setVisibility(View.GONE);
            body.setVisibility(View.VISIBLE);
            bind(cached);
            return;
        }
        // The body is not hidden here, so a previously bound reading stays visible under the
        // loading hint until the new result arrives.
        hintText.setVisibility(View.VISIBLE);
        Chinese.set(hintText, "正在读取运势");
        int request = ++requestId;
        // Copies the profile and target date into locals, so the task uses the values of this call
        // even if show() changes calcYear while it waits in the queue.
        String name = user.name;
        int gender = user.gender;
        int year = user.year;
        int month = user.month;
        int day = user.day;
        int hour = user.hour;
        int minute = user.minute;
        int targetYear = calcYear;
        int targetMonth = calcMonth;
        int targetDay = calcDay;
        EXECUTOR.execute(() -> {
            FortuneClient.Day result = FortuneClient.load(name, gender, year, month, day,
                    hour, minute, targetYear, targetMonth, targetDay);
            // Only successful readings are stored, so a failed fetch is retried on the next load.
            if (result.error == null) {
                FortuneStore.remember(context, user, targetYear, targetMonth, targetDay, result);
            }
            // The views are updated through the main-looper handler, because Android views may
            // only be changed on the UI thread.
            main.post(() -> {
                // Ignore results of requests superseded by a newer one
                if (request != requestId) return;
                // An error result is still stored here, which stops selectCategory and
                // refreshLanguage from rebinding old data.
                fortune = result;
                if (result.error != null) {
                    body.setVisibility(View.GONE);
                    hintText.setVisibility(View.VISIBLE);
                    Chinese.set(hintText, result.error);
                    return;
                }
                hintText.setVisibility(View.GONE);
                body.setVisibility(View.VISIBLE);
                bind(result);
            });
        });
    }

    /**
     * Writes every score and text from the reading. Each percentage is the raw integer plus a
     * sign, so 72 shows as "72%".
     */
    private void bind(FortuneClient.Day day) {
        ring.setScore(day.total);
        financeBar.setScore(day.finance);
        healthBar.setScore(day.health);
        loveBar.setScore(day.love);
        Chinese.set(financeText, day.finance + "%");
        Chinese.set(healthText, day.health + "%");
        Chinese.set(loveText, day.love + "%");
        Chinese.set(caiweiText, day.caiwei);
        Chinese.set(peachText, day.peach);
        Chinese.set(luckText, day.luck);
        Chinese.set(colorText, day.color);
        Chinese.set(contentText, day.content);
        // The chart gets the series for the current tab and labels built from the panel's current
        // target date.
        chart.setTrend(day.trendFor(category),
                FortuneClient.trendLabels(calcYear, calcMonth, calcDay));
    }

    /**
     * Reads the selected profile from the store on every call, so it always reflects the latest
     * add, remove or select.
     */
    private void paintProfile() {
        FortuneStore.User user = FortuneStore.selected(context);
        if (user == null) {
            Chinese.set(avatar, "名");
            Chinese.set(nameText, "未添加");
            genderText.setVisibility(View.GONE);
            Chinese.set(birthText, "填写中文姓名和出生时间");
            return;
        }
        genderText.setVisibility(View.VISIBLE);
        // The first character of the name serves as the avatar letter.
        Chinese.set(avatar, user.name.substring(0, 1));
        Chinese.set(nameText, user.name);
        // A gender of 1 shows as male; any other value shows as female.
        Chinese.set(genderText, "性别：" + (user.gender == 1 ? "男 ♂" : "女 ♀"));
        // Locale.US keeps ASCII digits, and the widths pad the fields, so a birth month of 5 and a
        // minute of 7 print as "05" and "07".
        Chinese.set(birthText, String.format(Locale.US, "阳历：%04d-%02d-%02d %02d:%02d",
                user.year, user.month, user.day, user.hour, user.minute));
    }

    private void paintCategory() {
        paintTab(loveTab, category == 0);
        paintTab(moneyTab, category == 1);
        paintTab(healthTab, category == 2);
    }

    /**
     * An active tab gets the segment background and white text. Resource 0 removes the background
     * from an inactive tab, which also gets grey text.
     */
    private void paintTab(TextView tab, boolean active) {
        tab.setBackgroundResource(active ? R.drawable.bg_fortune_seg_on : 0);
        tab.setTextColor(active ? 0xFFFFFFFF : 0xFF666666);
    }
}
