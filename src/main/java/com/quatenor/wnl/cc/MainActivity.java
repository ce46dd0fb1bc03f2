/*
 * Runs the app's main screen: three bottom tabs (a swipeable almanac pager, a calendar board and a
 * "mine" settings page) plus overlay pages drawn over them: the zeji picker, zeji results and zeji
 * single day, the fortune user page, the widgets gallery and the about page. Each overlay is
 * tracked by a boolean flag. A single OnBackPressedCallback, enabled while an overlay is up,
 * closes them in a fixed order, and the shared zejiBack arrow repeats that same order. Title,
 * toolbar colour, status bar colour and nav tint are recomputed from a day's workday flag through
 * applyTheme. Settings persist in the "mine" preferences file, and an update offer is checked once
 * per process and shown no sooner than two seconds after the check starts.
 */
package com.quatenor.wnl.cc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nlf.calendar.Solar;

/**
 * Visibility of every page and toolbar button is driven by hand from the tab and overlay flags
 * below, so any new page must be hidden and restored in each open/close method and in selectTab.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tab constants double as indexes into navIcons and navLabels: paintNav compares the loop
     * index with tab, and applyMineText indexes navLabels by these constants.
     */
    private static final int TAB_ALMANAC = 0;

    private static final int TAB_CALENDAR = 1;
    private static final int TAB_MINE = 2;

    /**
     * Stored values of the "start_tab" preference; onCreate opens the calendar on a fresh start
     * when it equals START_CALENDAR.
     */
    private static final String START_ALMANAC = "almanac";

    private static final String START_CALENDAR = "calendar";
    /**
     * ARGB tint that paintNav gives every nav item except the selected one.
     */
    private static final int NAV_NORMAL = 0xFF9A9A9A;

    private TextView titleText;
    private ImageView titleArrow;
    private View bellButton;
    private View todayButton;
    private View dateButton;
    private FrameLayout toolbar;
    private View bottomNav;
    private ViewPager2 pager;
    private AlmanacAdapter almanacAdapter;
    private View calendarPage;
    private View minePage;
    private View widgetsPage;
    private TextView widgetsTitle;
    private LinearLayout widgetList;
    private View zejiPage;
    private View zejiResultPage;
    private TextView zejiResultTitle;
    private FortunePanel fortunePanel;
    private FortuneUserBoard fortuneUserBoard;
    private View fortuneUserPage;
    private TextView fortuneUserTitle;
    private ZejiBoard zejiBoard;
    private ZejiResultBoard zejiResultBoard;
    private View zejiDayPage;
    private AlmanacAdapter.Holder zejiDayHolder;
    private View aboutPage;
    private TextView aboutTitle;
    private OnBackPressedCallback overlayBackCallback;
    private View zejiBack;
    private View zejiSwitch;
    private TextView zejiYi;
    private TextView zejiJi;
    /**
     * Three slots, one per tab constant; filled in onCreate before bindMine, which writes into
     * navLabels.
     */
    private final ImageView[] navIcons = new ImageView[3];
    private final TextView[] navLabels = new TextView[3];
    /**
     * Tab currently shown; show and showCalendarDay ignore updates that do not belong to it.
     */
    private int tab = TAB_ALMANAC;
    private CalendarBoard calendarBoard;
    /**
     * Last day the pager reported through onPageSelected, even while another tab is visible; null
     * until the first page selection, so readers check for null.
     */
    private AlmanacDay current;
    /**
     * Colour of the selected nav item and of the active zeji yi/ji text, and passed to the zeji
     * result board. On the mine tab it is set to holiday_red even though the toolbar is green.
     */
    private int themeColor;
    private SwitchCompat mineTraditional;
    /**
     * In-memory copies of the three "mine" preferences, loaded by bindMine and rewritten by the
     * settings dialogs.
     */
    private boolean traditional;
    private String holidayRegion = "cn";
    private String startTab = START_ALMANAC;
    /**
     * Overlay flags. Back handling, selectTab and refreshTraditional branch on these instead of
     * reading view visibility.
     */
    private boolean widgetsOpen;
    private boolean aboutOpen;
    private boolean fortuneUserOpen;
    private boolean zejiOpen;
    private boolean zejiResultOpen;
    /**
     * True when results were opened straight from a calendar chip, so back leaves zeji entirely
     * instead of returning to the picker.
     */
    private boolean zejiResultDirect;
    private boolean zejiDayOpen;
    /**
     * Date shown on the zeji single-day page, kept so bindZejiDay can rebind it after a script
     * change.
     */
    private int zejiDayYear;
    private int zejiDayMonth;
    private int zejiDayDay;
    /**
     * Static, so it survives activity recreation within one process; this makes checkUpdate run
     * once per process.
     */
    private static boolean updateChecked;
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Update dialog currently showing, or null; cleared by its dismiss listener.
     */
    private Dialog updateDialog;

    /**
     * Pending delayed show of the update dialog, or null; onDestroy removes it from updateHandler.
     */
    private Runnable updateShow;
    /**
     * Uptime in milliseconds when the update check started; showUpdate measures the two-second
     * delay from here.
     */
    private long updateReadyAt;

    /**
     * Intent extra key and value that ask this activity to open the calendar tab, read on launch
     * and in onNewIntent.
     */
    static final String EXTRA_OPEN_TAB = "open_tab";

    static final String OPEN_CALENDAR = "calendar";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);

        // 系统栏间距：状态栏高度撑给顶栏，导航栏高度撑给底部导航
        toolbar = findViewById(R.id.toolbar);
        // Pads the toolbar's top by the status bar height. The insets are returned unconsumed so
        // the bottom nav listener below still receives them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });
        // Asks for an inset pass now, so the padding applies without waiting for some later layout
        // change.
        ViewCompat.requestApplyInsets(toolbar);

        // Also assigns the bottomNav field inline. Its bottom padding equals the navigation bar
        // height, keeping the nav items above the system buttons.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav = findViewById(R.id.bottomNav), (v, insets) -> {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, 0, 0, bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(bottomNav);

        titleText = findViewById(R.id.titleText);
        titleArrow = findViewById(R.id.titleArrow);
        bellButton = findViewById(R.id.bellButton);
        todayButton = findViewById(R.id.todayButton);
        dateButton = findViewById(R.id.dateButton);
        calendarPage = findViewById(R.id.calendarPage);
        // The board reports each selected date to showCalendarDay, which acts only while the
        // calendar tab is current.
        calendarBoard = new CalendarBoard(calendarPage, this::showCalendarDay);
        minePage = findViewById(R.id.minePage);

        // "关于"分页覆盖在"我的"页之上
        aboutPage = findViewById(R.id.aboutPage);
        aboutTitle = findViewById(R.id.aboutTitle);
        widgetsPage = findViewById(R.id.widgetsPage);
        widgetsTitle = findViewById(R.id.widgetsTitle);
        widgetList = findViewById(R.id.widgetList);

        // 择吉：选事项在 zejiPage，吉日结果由 zejiResultPage 接管
        zejiPage = findViewById(R.id.zejiPage);
        zejiBoard = new ZejiBoard(zejiPage);
        // Picking an item on the zeji board opens its result list; tapping a result date opens
        // that single day.
        zejiBoard.setPickListener(this::openZejiResult);
        zejiResultPage = findViewById(R.id.zejiResultPage);
        zejiResultBoard = new ZejiResultBoard(zejiResultPage);
        zejiResultBoard.setDayListener(this::openZejiDay);
        zejiDayPage = findViewById(R.id.zejiDayPage);
        // Reuses the almanac page holder to bind one day into zejiDayPage outside the pager.
        zejiDayHolder = new AlmanacAdapter.Holder(zejiDayPage);
        zejiResultTitle = findViewById(R.id.zejiResultTitle);
        zejiBack = findViewById(R.id.zejiBack);
        zejiSwitch = findViewById(R.id.zejiSwitch);
        zejiYi = findViewById(R.id.zejiYi);
        zejiJi = findViewById(R.id.zejiJi);
        // One shared back arrow for every overlay. Its order must match handleOnBackPressed below:
        // fortune user, widgets, about, then zeji.
        zejiBack.setOnClickListener(v -> {
            if (fortuneUserOpen) closeFortuneUser();
            else if (widgetsOpen) closeWidgets();
            else if (aboutOpen) closeAbout();
            else onZejiBack();
        });
        zejiYi.setOnClickListener(v -> selectZeji(true));
        zejiJi.setOnClickListener(v -> selectZeji(false));
        findViewById(R.id.zejiEntry).setOnClickListener(v -> openZeji());
        // 日历页快捷：进入择吉后直接开出对应事项的吉日
        findViewById(R.id.zeChipMarry).setOnClickListener(v -> openCalendarZeji("结婚"));
        findViewById(R.id.zeChipOpen).setOnClickListener(v -> openCalendarZeji("开业"));
        findViewById(R.id.zeChipEngage).setOnClickListener(v -> openCalendarZeji("合婚订婚"));
        findViewById(R.id.zeChipMove).setOnClickListener(v -> openCalendarZeji("搬新房"));
        findViewById(R.id.zeChipBed).setOnClickListener(v -> openCalendarZeji("安床"));
        findViewById(R.id.zeChipDig).setOnClickListener(v -> openCalendarZeji("动土"));

        // 日历上的命理面板，以及由它打开的用户页
        fortuneUserPage = findViewById(R.id.fortuneUserPage);
        fortuneUserTitle = findViewById(R.id.fortuneUserTitle);
        // The user board closes itself through closeFortuneUser, so flags and toolbar buttons get
        // restored.
        fortuneUserBoard = new FortuneUserBoard(fortuneUserPage, this::closeFortuneUser);
        // The panel sits inside calendarPage and asks this activity to open the user page.
        fortunePanel = new FortunePanel(calendarPage, this::showFortuneUser);

        // 系统返回：先关用户页 → 再关小组件分页 → 再关"关于" → 再关择吉
        overlayBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (fortuneUserOpen) {
                    closeFortuneUser();
                } else if (widgetsOpen) {
                    closeWidgets();
                } else if (aboutOpen) {
                    closeAbout();
                } else {
                    onZejiBack();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, overlayBackCallback);

        navIcons[0] = findViewById(R.id.navAlmanacIcon);
        navIcons[1] = findViewById(R.id.navCalendarIcon);
        navIcons[2] = findViewById(R.id.navMineIcon);
        navLabels[0] = findViewById(R.id.navAlmanacText);
        navLabels[1] = findViewById(R.id.navCalendarText);
        navLabels[2] = findViewById(R.id.navMineText);
        // Must run after navLabels is filled, because applyMineText writes the nav labels. It also
        // enables traditional script before the Chinese.apply call further down.
        bindMine();
        // Starting tint for the selected nav item until the first day sets a theme.
        themeColor = ContextCompat.getColor(this, R.color.work_green);

        findViewById(R.id.navAlmanac).setOnClickListener(v -> selectTab(TAB_ALMANAC));
        findViewById(R.id.navCalendar).setOnClickListener(v -> selectTab(TAB_CALENDAR));
        findViewById(R.id.navMine).setOnClickListener(v -> selectTab(TAB_MINE));

        pager = findViewById(R.id.pager);
        almanacAdapter = new AlmanacAdapter();
        pager.setAdapter(almanacAdapter);
        // Keeps one neighbouring page on each side laid out, so turning a page does not wait for
        // binding.
        pager.setOffscreenPageLimit(1);

        // Clipping is turned off on the pager, its inner RecyclerView and its parent, so content
        // drawn by the page transformer outside a page's own bounds is not cut off.
        pager.setClipToPadding(false);
        pager.setClipChildren(false);
        // ViewPager2 hosts its pages in a RecyclerView that is its first child; this cast depends
        // on that structure.
        RecyclerView view = (RecyclerView) pager.getChildAt(0);
        view.setClipToPadding(false);
        view.setClipChildren(false);
        view.setItemViewCacheSize(3);
        if (pager.getParent() instanceof ViewGroup) {
            ((ViewGroup) pager.getParent()).setClipChildren(false);
            ((ViewGroup) pager.getParent()).setClipToPadding(false);
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Each pager position maps to one date through AlmanacDay.at, so swiping keeps
                // current in step even while another tab is visible.
                show(AlmanacDay.from(AlmanacDay.at(position)));
            }
        });

        // "选日"：在"我的"页和择吉单日页里不响应
        findViewById(R.id.dateButton).setOnClickListener(v -> {
            // Ignored on the mine tab and on the zeji single-day page, where the button serves
            // only as a title.
            if (tab != TAB_MINE && !zejiDayOpen) pickDate();
        });
        todayButton.setOnClickListener(v -> goToday());

        // 铃铛显示当前黄历日的摘要
        bellButton.setOnClickListener(v -> showSummary());

        paintNav();
        getWindow().setNavigationBarColor(Color.WHITE);
        // Converts the text of the whole content tree to the script chosen in bindMine.
        Chinese.apply(findViewById(android.R.id.content));

        // 冷启动：带"打开日历"的意图或"我的"里设定的默认启动页为日历时，打开日历
        if (state == null) {
            // Jumps without animation; the page callback then sets current and, on the almanac
            // tab, the title and theme.
            pager.setCurrentItem(AlmanacDay.indexOfToday(), false);
            if (wantsCalendar(getIntent()) || START_CALENDAR.equals(startTab)) {
                showCalendarToday();
            }
        }

        // 翻页动画等 pager 布局完成后再设
        pager.post(() -> pager.setPageTransformer(new AlmanacPageTurn()));

        // Runs on each create, but the static flag inside limits it to once per process.
        checkUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest extras.
        setIntent(intent);
        if (wantsCalendar(intent)) showCalendarToday();
    }

    private boolean wantsCalendar(@Nullable Intent intent) {
        // A null intent, a missing extra or any other value keeps the current tab.
        return intent != null && OPEN_CALENDAR.equals(intent.getStringExtra(EXTRA_OPEN_TAB));
    }

    private void showCalendarToday() {
        // The no-argument Solar is taken as today's date. Switching the tab first makes
        // showCalendarDay accept the selection that follows.
        Solar today = new Solar();
        selectTab(TAB_CALENDAR);
        calendarBoard.select(today.getYear(), today.getMonth(), today.getDay());
    }

    private void show(AlmanacDay day) {
        // Stored before the tab check, so selectTab can later rebuild the almanac title from it.
        current = day;
        if (tab != TAB_ALMANAC) return;
        Chinese.set(titleText, day.year + "年" + day.month + "月");
        applyTheme(day);
    }

    private void showCalendarDay(AlmanacDay day) {
        // Updates arriving while the calendar is hidden are dropped; selectTab reselects the
        // board's date when the tab returns.
        if (tab != TAB_CALENDAR) return;
        Chinese.set(titleText, day.year + "年" + day.month + "月");
        applyTheme(day);
        // 命理面板跟随选中日
        fortunePanel.show(day.year, day.month, day.day);
    }

    private void applyTheme(AlmanacDay day) {
        // Working days get work_green and other days holiday_red. The same colour goes to the
        // toolbar, the status bar and, via paintNav, the selected nav item.
        themeColor = ContextCompat.getColor(this, day.workday ? R.color.work_green : R.color.holiday_red);
        toolbar.setBackgroundColor(themeColor);
        getWindow().setStatusBarColor(themeColor);
        paintNav();
    }

    private void selectTab(int index) {
        // Clears the fortune user flag and only its own views here; the visibility lines below
        // then set the chrome for the new tab.
        if (fortuneUserOpen) {
            fortuneUserOpen = false;
            fortuneUserPage.setVisibility(View.GONE);
            fortuneUserTitle.setVisibility(View.GONE);
            zejiBack.setVisibility(View.GONE);
        }
        if (widgetsOpen) closeWidgets();
        if (aboutOpen) closeAbout();
        // hideZeji resets all zeji state without touching the calendar views, which the lines
        // below set for the new tab.
        if (zejiOpen) hideZeji();
        tab = index;
        pager.setVisibility(index == TAB_ALMANAC ? View.VISIBLE : View.GONE);
        calendarPage.setVisibility(index == TAB_CALENDAR ? View.VISIBLE : View.GONE);
        minePage.setVisibility(index == TAB_MINE ? View.VISIBLE : View.GONE);
        // The mine tab hides the bell, today and arrow buttons; both other tabs show them.
        int chrome = index == TAB_MINE ? View.GONE : View.VISIBLE;
        bellButton.setVisibility(chrome);
        todayButton.setVisibility(chrome);

        titleArrow.setVisibility(chrome);
        if (index == TAB_CALENDAR) {
            // A year of 0 means the board has not selected a date yet, so it starts from the
            // almanac's current day. Otherwise it re-selects its own date, which is how this path
            // refreshes the title and theme.
            if (calendarBoard.year() == 0 && current != null) {
                calendarBoard.select(current.year, current.month, current.day);
            } else if (calendarBoard.year() != 0) {
                calendarBoard.select(calendarBoard.year(), calendarBoard.month(), calendarBoard.day());
            }
        } else if (index == TAB_MINE) {
            // Mine uses a fixed green toolbar but a red selected-nav tint, set through themeColor
            // before paintNav.
            Chinese.set(titleText, getString(R.string.nav_mine));
            int green = ContextCompat.getColor(this, R.color.work_green);
            toolbar.setBackgroundColor(green);
            getWindow().setStatusBarColor(green);
            themeColor = ContextCompat.getColor(this, R.color.holiday_red);
        } else if (current != null) {
            Chinese.set(titleText, current.year + "年" + current.month + "月");
            applyTheme(current);
        }
        paintNav();
    }

    private void paintNav() {
        // Example: on the calendar tab (1), index 1 gets themeColor while indexes 0 and 2 get
        // NAV_NORMAL.
        for (int i = 0; i < navIcons.length; i++) {
            int color = i == tab ? themeColor : NAV_NORMAL;
            navIcons[i].setImageTintList(ColorStateList.valueOf(color));
            navLabels[i].setTextColor(color);
        }
    }

    private void pickDate() {
        int year;
        int month;
        int day;
        // On the calendar tab with a selection, the picker opens at the board's date; otherwise it
        // uses the almanac day, or today when no page has been reported yet.
        if (tab == TAB_CALENDAR && calendarBoard.year() != 0) {
            year = calendarBoard.year();
            month = calendarBoard.month();
            day = calendarBoard.day();
        } else {
            AlmanacDay anchor = current == null ? AlmanacDay.from(new Solar()) : current;
            year = anchor.year;
            month = anchor.month;
            day = anchor.day;
        }
        // The pager moves to the picked date on every tab, keeping the almanac in step; the board
        // also selects it when the calendar is showing.
        DatePickerSheet.show(this, year, month, day, (pickedYear, pickedMonth, pickedDay) -> {
            if (tab == TAB_CALENDAR) calendarBoard.select(pickedYear, pickedMonth, pickedDay);
            pager.setCurrentItem(AlmanacDay.indexOf(pickedYear, pickedMonth, pickedDay), false);
        });
    }

    private void goToday() {
        Solar today = new Solar();
        // On the calendar tab, a toast shows if the board already displays today. Otherwise both
        // the board and the pager move to today, the pager without animation.
        if (tab == TAB_CALENDAR) {
            if (calendarBoard.isShowing(today.getYear(), today.getMonth(), today.getDay())) {
                Toast.makeText(this, Chinese.text(getString(R.string.already_today)), Toast.LENGTH_SHORT).show();
                return;
            }
            calendarBoard.select(today.getYear(), today.getMonth(), today.getDay());
            pager.setCurrentItem(AlmanacDay.indexOfToday(), false);
            return;
        }
        int todayIndex = AlmanacDay.indexOfToday();
        // On the almanac tab, the pager scrolls animated to today's index unless it is already
        // there.
        if (pager.getCurrentItem() == todayIndex) {
            Toast.makeText(this, Chinese.text(getString(R.string.already_today)), Toast.LENGTH_SHORT).show();
        } else {
            pager.setCurrentItem(todayIndex, true);
        }
    }

    private void openZeji() {

        // Enables the back callback and swaps the calendar page for the zeji picker, hiding the
        // calendar's toolbar buttons.
        zejiOpen = true;
        overlayBackCallback.setEnabled(true);
        calendarPage.setVisibility(View.GONE);
        zejiPage.setVisibility(View.VISIBLE);
        bellButton.setVisibility(View.GONE);
        todayButton.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);

        zejiBack.setVisibility(View.VISIBLE);
        zejiSwitch.setVisibility(View.VISIBLE);
        // Each entry starts in yi mode, whatever was chosen last time.
        selectZeji(true);
    }


    /** 日历页快捷：带着事项直接进入结果，返回时直接退出择吉。 */
    private void openCalendarZeji(String schedule) {
        // openZeji runs first, so the result is built with the yi mode it selects. The direct flag
        // must be set before back can be pressed.
        openZeji();
        zejiResultDirect = true;
        openZejiResult(schedule);
    }

    private void onZejiBack() {
        // Closes the innermost zeji layer first: day page, then results, then the picker. Direct
        // results skip the picker.
        if (zejiDayOpen) closeZejiDay();
        else if (zejiResultOpen && zejiResultDirect) closeZeji();
        else if (zejiResultOpen) closeZejiResult();
        else closeZeji();
    }

    /** 显示所选事项的"宜/忌"吉日结果页。 */
    private void openZejiResult(String schedule) {
        // Replaces the picker and its yi/ji switch with the result list and a title.
        zejiResultOpen = true;
        zejiPage.setVisibility(View.GONE);
        zejiResultPage.setVisibility(View.VISIBLE);
        zejiSwitch.setVisibility(View.GONE);
        zejiResultTitle.setVisibility(View.VISIBLE);
        // The title is the mode word followed by the item: yi mode with "安床" gives "宜安床".
        Chinese.set(zejiResultTitle, (zejiBoard.isYi() ? "宜" : "忌") + schedule);
        zejiResultBoard.show(schedule, zejiBoard.isYi(), themeColor);
    }

    /** 点吉日结果 → 以该公历年月日单页显示当日黄历，按返回回到结果。 */
    private void openZejiDay(int year, int month, int day) {
        // Remembers the date so the page can be rebound after a script change, then hides the
        // results and bottom nav.
        zejiDayOpen = true;
        zejiDayYear = year;
        zejiDayMonth = month;
        zejiDayDay = day;
        zejiResultPage.setVisibility(View.GONE);
        zejiResultTitle.setVisibility(View.GONE);
        zejiDayPage.setVisibility(View.VISIBLE);
        // Resets scrolling left over from a previously viewed day.
        zejiDayPage.scrollTo(0, 0);
        bottomNav.setVisibility(View.GONE);

        // 单日页打开期间禁止黄历翻页
        pager.setUserInputEnabled(false);
        // The date button stays visible as the title but cannot be clicked; its listener also
        // checks zejiDayOpen.
        dateButton.setVisibility(View.VISIBLE);
        dateButton.setClickable(false);
        titleArrow.setVisibility(View.GONE);
        bellButton.setVisibility(View.GONE);
        todayButton.setVisibility(View.GONE);
        zejiBack.setVisibility(View.VISIBLE);
        bindZejiDay();
    }

    /** 按当前公历年月日绑定单页内容，并换成该日的主题色。 */
    private void bindZejiDay() {
        // Also switches the toolbar to this day's workday or holiday colour; closeZejiDay undoes
        // that through restoreZejiTheme.
        AlmanacDay day = AlmanacDay.from(new Solar(zejiDayYear, zejiDayMonth, zejiDayDay));
        zejiDayHolder.bind(day);
        Chinese.set(titleText, zejiDayYear + "年" + zejiDayMonth + "月");
        applyTheme(day);
    }

    /** 关闭单日页，回到吉日结果并恢复主题色。 */
    private void closeZejiDay() {
        // Returns early when the day page is not open, so repeated back presses are harmless.
        if (!zejiDayOpen) return;
        zejiDayOpen = false;
        zejiDayPage.setVisibility(View.GONE);
        zejiResultPage.setVisibility(View.VISIBLE);
        zejiResultTitle.setVisibility(View.VISIBLE);
        dateButton.setVisibility(View.GONE);
        dateButton.setClickable(true);
        bottomNav.setVisibility(View.VISIBLE);
        pager.setUserInputEnabled(true);
        // The toolbar still carries the single day's colour, so the underlying calendar's theme is
        // put back.
        restoreZejiTheme();
    }

    private void restoreZejiTheme() {
        // Prefers the calendar board's selected date and falls back to the almanac's current day;
        // with neither, the colour is left unchanged.
        if (calendarBoard.year() != 0) {
            applyTheme(AlmanacDay.from(new Solar(
                    calendarBoard.year(),
                    calendarBoard.month(),
                    calendarBoard.day())));
        } else if (current != null) {
            applyTheme(current);
        }
    }

    private void closeZejiResult() {
        // Back from results to the picker, bringing back the yi/ji switch.
        zejiResultOpen = false;
        zejiResultPage.setVisibility(View.GONE);
        zejiResultTitle.setVisibility(View.GONE);
        zejiPage.setVisibility(View.VISIBLE);
        zejiSwitch.setVisibility(View.VISIBLE);
    }

    private void closeZeji() {
        // The calendar page and its buttons come back only when the calendar tab is current;
        // hideZeji does not restore them.
        if (!zejiOpen) return;
        hideZeji();
        if (tab == TAB_CALENDAR) {
            calendarPage.setVisibility(View.VISIBLE);
            bellButton.setVisibility(View.VISIBLE);
            todayButton.setVisibility(View.VISIBLE);
            dateButton.setVisibility(View.VISIBLE);
            titleArrow.setVisibility(View.VISIBLE);
        }
    }

    /** 把择吉整页收起；不碰底下日历的视图。 */
    private void hideZeji() {
        // Clears every zeji flag and hides every zeji view, turning the back callback off and
        // giving back the date button, bottom nav and pager swiping.
        zejiOpen = false;
        overlayBackCallback.setEnabled(false);
        zejiResultOpen = false;
        zejiResultDirect = false;

        zejiDayOpen = false;

        zejiPage.setVisibility(View.GONE);
        zejiResultPage.setVisibility(View.GONE);
        zejiResultTitle.setVisibility(View.GONE);
        zejiDayPage.setVisibility(View.GONE);

        zejiBack.setVisibility(View.GONE);
        zejiSwitch.setVisibility(View.GONE);
        dateButton.setVisibility(View.VISIBLE);
        dateButton.setClickable(true);
        bottomNav.setVisibility(View.VISIBLE);
        pager.setUserInputEnabled(true);
    }

    /** 宜/忌切换：换面板内容与两侧按钮的背景、文字色。 */
    private void selectZeji(boolean yi) {
        // Yi mode gives the left button its background and themeColor text and clears the right
        // one to white text; ji mode does the reverse. A resource id of 0 removes the background.
        zejiBoard.showYi(yi);
        zejiYi.setBackgroundResource(yi ? R.drawable.bg_zeji_on_left : 0);
        zejiJi.setBackgroundResource(yi ? 0 : R.drawable.bg_zeji_on_right);
        zejiYi.setTextColor(yi ? themeColor : Color.WHITE);
        zejiJi.setTextColor(yi ? Color.WHITE : themeColor);
    }

    private void bindMine() {
        // Reads the three "mine" preferences, defaulting to simplified script, region "cn" and the
        // almanac start tab.
        traditional = getSharedPreferences("mine", MODE_PRIVATE)
                .getBoolean("traditional", false);
        holidayRegion = getSharedPreferences("mine", MODE_PRIVATE)
                .getString("holiday_region", "cn");
        startTab = getSharedPreferences("mine", MODE_PRIVATE)
                .getString("start_tab", START_ALMANAC);
        // The holiday region is set before any day is bound, so holiday data matches the stored
        // region.
        YearHolidays.setRegion(holidayRegion);
        mineTraditional = findViewById(R.id.mineTraditional);
        Chinese.setEnabled(traditional);
        mineTraditional.setChecked(traditional);
        applyMineText();

        findViewById(R.id.mineShare).setOnClickListener(v -> shareMine());
        // Tapping the row toggles the switch, which fires the listener below; both paths save and
        // refresh the same way.
        findViewById(R.id.mineTraditionalRow).setOnClickListener(v -> mineTraditional.toggle());
        mineTraditional.setOnCheckedChangeListener((button, checked) -> {
            traditional = checked;
            getSharedPreferences("mine", MODE_PRIVATE)
                    .edit().putBoolean("traditional", checked).apply();
            refreshTraditional();
        });
        findViewById(R.id.mineHoliday).setOnClickListener(v -> showHolidayRegion());
        findViewById(R.id.mineStart).setOnClickListener(v -> showStartTab());
        findViewById(R.id.mineWidgets).setOnClickListener(v -> showWidgets());
        findViewById(R.id.mineAbout).setOnClickListener(v -> showAbout());
    }

    private void refreshTraditional() {
        // Switches the script first, then has each board rebuild its text, then converts the whole
        // view tree and refreshes the home screen widgets.
        Chinese.setEnabled(traditional);
        applyMineText();
        if (almanacAdapter != null) {
            almanacAdapter.notifyDataSetChanged();
        }
        calendarBoard.refreshLanguage();
        zejiResultBoard.refreshLanguage();
        fortunePanel.refreshLanguage();
        if (fortuneUserOpen) {
            fortuneUserBoard.refresh();
            Chinese.set(fortuneUserTitle, "创建用户");
        }
        Chinese.apply(findViewById(android.R.id.content));
        DayWidgets.refresh(this);

        // 分页标题按页签各写一套，切完语言得按当前页重写一次，否则停留在旧字形上
        if (widgetsOpen) {
            Chinese.set(widgetsTitle, getString(R.string.mine_widgets));
            fillWidgets();
        } else if (aboutOpen) {
            applyAboutText();
        } else if (zejiDayOpen) {
            bindZejiDay();
        } else if (tab == TAB_MINE) {
            Chinese.set(titleText, getString(R.string.nav_mine));
        } else if (current != null) {
            Chinese.set(titleText, current.year + "年" + current.month + "月");
        }
    }

    private void applyMineText() {
        // Rewrites every mine label and the three nav labels in the current script.
        Chinese.set(findViewById(R.id.mineName), getString(R.string.mine_name));
        Chinese.set(findViewById(R.id.mineSlogan), getString(R.string.mine_slogan));
        Chinese.set(findViewById(R.id.mineShareText), getString(R.string.mine_share));
        Chinese.set(findViewById(R.id.mineTraditionalText), getString(R.string.mine_traditional));
        Chinese.set(findViewById(R.id.mineHolidayText), getString(R.string.mine_holiday));
        Chinese.set(findViewById(R.id.mineHolidayValue), getString(holidayLabel()));
        Chinese.set(findViewById(R.id.mineStartText), getString(R.string.mine_start));
        Chinese.set(findViewById(R.id.mineStartValue), getString(startLabel()));
        Chinese.set(findViewById(R.id.mineWidgetsText), getString(R.string.mine_widgets));
        Chinese.set(findViewById(R.id.mineAboutText), getString(R.string.mine_about));
        Chinese.set(navLabels[TAB_ALMANAC], getString(R.string.nav_almanac));
        Chinese.set(navLabels[TAB_CALENDAR], getString(R.string.nav_calendar));
        Chinese.set(navLabels[TAB_MINE], getString(R.string.nav_mine));
    }

    private void shareMine() {
        // Shares the app name and slogan, joined by a newline, as plain text through the system
        // chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                Chinese.text(getString(R.string.mine_name)) + "\n"
                        + Chinese.text(getString(R.string.mine_slogan)));
        startActivity(Intent.createChooser(share, Chinese.text(getString(R.string.mine_share))));
    }

    private int holidayLabel() {
        // Any value other than hk, mo or tw, including the default "cn", shows the mainland label.
        if ("hk".equals(holidayRegion)) return R.string.mine_holiday_hk;
        if ("mo".equals(holidayRegion)) return R.string.mine_holiday_mo;
        if ("tw".equals(holidayRegion)) return R.string.mine_holiday_tw;
        return R.string.mine_holiday_mainland;
    }

    private void showHolidayRegion() {
        // regions and labels are parallel arrays: index i of one matches index i of the other.
        String[] regions = {
                "cn", "hk", "mo", "tw"
        };
        int[] labels = {
                R.string.mine_holiday_mainland, R.string.mine_holiday_hk,
                R.string.mine_holiday_mo, R.string.mine_holiday_tw
        };
        String[] names = new String[labels.length];
        // If the stored region is not in the list, the first entry stays checked.
        int check = 0;
        for (int i = 0; i < labels.length; i++) {
            names[i] = Chinese.text(getString(labels[i]));
            if (regions[i].equals(holidayRegion)) check = i;
        }
        // Holds the tapped row; it is applied only on OK, so cancelling changes nothing.
        final int[] picked = {check};
        new AlertDialog.Builder(this)
                .setTitle(Chinese.text(getString(R.string.mine_holiday)))
                .setSingleChoiceItems(names, check, (dialog, which) -> picked[0] = which)
                .setPositiveButton(Chinese.text(getString(R.string.mine_ok)), (dialog, which) -> {
                    String next = regions[picked[0]];
                    // Choosing the current region changes nothing.
                    if (next.equals(holidayRegion)) return;
                    holidayRegion = next;
                    getSharedPreferences("mine", MODE_PRIVATE)
                            .edit().putString("holiday_region", next).apply();
                    // A region change alters which days are holidays, so the widgets, pager pages
                    // and calendar are all redrawn.
                    YearHolidays.setRegion(next);
                    applyMineText();
                    DayWidgets.refresh(this);
                    if (almanacAdapter != null) almanacAdapter.notifyDataSetChanged();
                    calendarBoard.refreshLanguage();
                })
                .show();
    }

    private int startLabel() {
        return START_CALENDAR.equals(startTab)
                ? R.string.nav_calendar : R.string.nav_almanac;
    }

    private void showStartTab() {
        // The choice is saved and its label updated, but it takes effect at the next fresh start,
        // when onCreate reads startTab.
        String[] tabs = {START_ALMANAC, START_CALENDAR};
        int[] labels = {R.string.nav_almanac, R.string.nav_calendar};
        String[] names = new String[labels.length];
        int check = 0;
        for (int i = 0; i < labels.length; i++) {
            names[i] = Chinese.text(getString(labels[i]));
            if (tabs[i].equals(startTab)) check = i;
        }
        final int[] picked = {check};
        new AlertDialog.Builder(this)
                .setTitle(Chinese.text(getString(R.string.mine_start)))
                .setSingleChoiceItems(names, check, (dialog, which) -> picked[0] = which)
                .setPositiveButton(Chinese.text(getString(R.string.mine_ok)), (dialog, which) -> {
                    String next = tabs[picked[0]];
                    if (next.equals(startTab)) return;
                    startTab = next;
                    getSharedPreferences("mine", MODE_PRIVATE)
                            .edit().putString("start_tab", next).apply();
                    applyMineText();
                })
                .show();
    }

    /** 打开命理面板的创建用户页，盖住日历与底部导航。 */
    private void showFortuneUser() {
        // Covers the calendar and bottom nav, hides the toolbar buttons and shows the back arrow
        // with its own title.
        fortuneUserOpen = true;
        overlayBackCallback.setEnabled(true);

        fortuneUserPage.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.GONE);
        bellButton.setVisibility(View.GONE);
        todayButton.setVisibility(View.GONE);
        titleArrow.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);
        zejiBack.setVisibility(View.VISIBLE);
        fortuneUserTitle.setVisibility(View.VISIBLE);
        Chinese.set(fortuneUserTitle, "创建用户");
        fortuneUserBoard.open();
        // Only the toolbar and status bar turn red; themeColor is left unchanged.
        int red = ContextCompat.getColor(this, R.color.holiday_red);
        toolbar.setBackgroundColor(red);
        getWindow().setStatusBarColor(red);
    }

    private void closeFortuneUser() {
        // Returns early if the page is not open, so the board's own close and back can both call
        // it.
        if (!fortuneUserOpen) return;
        fortuneUserOpen = false;
        fortuneUserPage.setVisibility(View.GONE);
        fortuneUserTitle.setVisibility(View.GONE);
        zejiBack.setVisibility(View.GONE);
        dateButton.setVisibility(View.VISIBLE);
        bellButton.setVisibility(View.VISIBLE);
        todayButton.setVisibility(View.VISIBLE);
        titleArrow.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.VISIBLE);
        // The back callback stays enabled while another overlay is still open.
        overlayBackCallback.setEnabled(aboutOpen || widgetsOpen || zejiOpen);
        // Re-selects the board's date to put back the toolbar colour that showFortuneUser
        // replaced.
        if (tab == TAB_CALENDAR && calendarBoard.year() != 0) {
            calendarBoard.select(calendarBoard.year(), calendarBoard.month(), calendarBoard.day());
        }
    }

    /** 小组件分页：盖住"我的"页。 */
    private void showWidgets() {
        widgetsOpen = true;
        overlayBackCallback.setEnabled(true);
        minePage.setVisibility(View.GONE);
        widgetsPage.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.GONE);
        bellButton.setVisibility(View.GONE);
        todayButton.setVisibility(View.GONE);
        titleArrow.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);
        zejiBack.setVisibility(View.VISIBLE);
        widgetsTitle.setVisibility(View.VISIBLE);
        Chinese.set(widgetsTitle, getString(R.string.mine_widgets));
        Chinese.set(findViewById(R.id.widgetHint), getString(R.string.widget_hint));

        int red = ContextCompat.getColor(this, R.color.holiday_red);
        toolbar.setBackgroundColor(red);
        getWindow().setStatusBarColor(red);

        // 小组件列表有变化时重新填充
        AlmanacWidgets.setGallery(this::fillWidgets);
        fillWidgets();
    }

    private void fillWidgets() {
        // Does nothing once the page is closed, even if the gallery callback still fires.
        if (!widgetsOpen) return;
        // Each row's help action receives that widget's provider class.
        AlmanacWidgets.fill(this, widgetList, this::showWidgetHelp);
    }

    private void closeWidgets() {
        if (!widgetsOpen) return;
        widgetsOpen = false;
        // Unregisters the gallery callback, then restores the mine page with its green toolbar and
        // red selected-nav tint.
        AlmanacWidgets.setGallery(null);
        widgetsPage.setVisibility(View.GONE);
        widgetsTitle.setVisibility(View.GONE);
        zejiBack.setVisibility(View.GONE);
        dateButton.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.VISIBLE);
        // Stays enabled if about or zeji is still open.
        overlayBackCallback.setEnabled(aboutOpen || zejiOpen);
        minePage.setVisibility(View.VISIBLE);
        Chinese.set(titleText, getString(R.string.nav_mine));
        int green = ContextCompat.getColor(this, R.color.work_green);
        toolbar.setBackgroundColor(green);
        getWindow().setStatusBarColor(green);
        themeColor = ContextCompat.getColor(this, R.color.holiday_red);
        paintNav();
    }

    /** 添加说明；启动器支持时可直接请求固定该小组件。 */
    private void showWidgetHelp(Class<?> provider) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(Chinese.text(getString(R.string.mine_widgets)))
                .setMessage(Chinese.text(getString(R.string.widget_add_body)));

        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // Offers a pin button only when the launcher supports pin requests; otherwise the dialog
        // has just a close button.
        if (manager.isRequestPinAppWidgetSupported()) {
            dialog.setPositiveButton(Chinese.text(getString(R.string.widget_pin)), (d, w) ->
                    manager.requestPinAppWidget(new ComponentName(this, provider), null, null));
            dialog.setNegativeButton(Chinese.text(getString(R.string.close)), null);
        } else {
            dialog.setPositiveButton(Chinese.text(getString(R.string.close)), null);
        }

        dialog.show();
    }

    /** "关于"页：盖住"我的"页。 */
    private void showAbout() {
        // Covers the mine page like the widgets page does, with a red toolbar and the shared back
        // arrow.
        aboutOpen = true;
        overlayBackCallback.setEnabled(true);
        minePage.setVisibility(View.GONE);
        aboutPage.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.GONE);
        bellButton.setVisibility(View.GONE);
        todayButton.setVisibility(View.GONE);
        titleArrow.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);
        zejiBack.setVisibility(View.VISIBLE);
        aboutTitle.setVisibility(View.VISIBLE);
        applyAboutText();

        int red = ContextCompat.getColor(this, R.color.holiday_red);
        toolbar.setBackgroundColor(red);
        getWindow().setStatusBarColor(red);
    }

    private void closeAbout() {
        if (!aboutOpen) return;
        aboutOpen = false;
        aboutPage.setVisibility(View.GONE);
        aboutTitle.setVisibility(View.GONE);
        zejiBack.setVisibility(View.GONE);
        dateButton.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.VISIBLE);
        // Disables the back callback regardless of other overlays.
        overlayBackCallback.setEnabled(false);
        minePage.setVisibility(View.VISIBLE);
        Chinese.set(titleText, getString(R.string.nav_mine));

        int green = ContextCompat.getColor(this, R.color.work_green);
        toolbar.setBackgroundColor(green);
        getWindow().setStatusBarColor(green);
        themeColor = ContextCompat.getColor(this, R.color.holiday_red);
        paintNav();
    }

    private void applyAboutText() {
        Chinese.set(aboutTitle, getString(R.string.mine_about));
        Chinese.set(aboutPage.findViewById(R.id.aboutName), getString(R.string.splash_name));
        // Falls back to an empty version when the package lookup throws or returns a null
        // versionName.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        if (version == null) version = "";
        Chinese.set(aboutPage.findViewById(R.id.aboutVersion),
                getString(R.string.mine_about_version, version));
        Chinese.set(aboutPage.findViewById(R.id.aboutBody), getString(R.string.mine_about_body));
    }

    private void showSummary() {
        // Does nothing until the pager has reported a day; on the calendar tab it still summarises
        // the almanac's current day.
        if (current == null) return;
        new AlertDialog.Builder(this)
                .setTitle(Chinese.text(current.year + "年" + current.month + "月" + current.day + "日"))
                .setMessage(Chinese.text(current.shareText()))
                .setPositiveButton(Chinese.text(getString(R.string.close)), null)
                .show();
    }

    /** 启动即比对；同一次进程只查一回，旋转或重建不重复弹。 */
    private void checkUpdate() {
        // Set before the check starts, so a second activity in the same process never checks
        // again.
        if (updateChecked) return;
        updateChecked = true;
        updateReadyAt = SystemClock.uptimeMillis();
        AppUpdate.check(this, this::showUpdate);
    }

    private void showUpdate(AppUpdate.Offer offer) {
        // Skips if the activity is finishing or a dialog is already showing or pending.
        if (isFinishing() || updateDialog != null || updateShow != null) return;
        // Delays the dialog until two seconds after the check started: an offer after 500 ms waits
        // 1500 ms, one after 2500 ms gets a negative wait and shows at once.
        long wait = 2000L - (SystemClock.uptimeMillis() - updateReadyAt);
        if (wait > 0) {
            updateShow = () -> {
                // Cleared before presenting, so the pending guard does not block this run.
                updateShow = null;
                presentUpdate(offer);
            };
            updateHandler.postDelayed(updateShow, wait);
            return;
        }
        presentUpdate(offer);
    }

    private void presentUpdate(AppUpdate.Offer offer) {
        if (isFinishing() || updateDialog != null) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_update);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 300 dp converted to pixels: at density 3.0 that is 900 px; height wraps the
            // content.
            window.setLayout(Math.round(300 * getResources().getDisplayMetrics().density),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        Chinese.set(dialog.findViewById(R.id.updateTitle), offer.version + "新版本发布啦");
        Chinese.set(dialog.findViewById(R.id.updateBody), "更多功能等你体验");
        Chinese.set(dialog.findViewById(R.id.updateNow), "立即更新");
        dialog.findViewById(R.id.updateClose).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.updateNow).setOnClickListener(v -> {
            // An offer with an empty URL shows a toast instead of opening anything.
            if (offer.url.isEmpty()) {
                Toast.makeText(this, Chinese.text("暂时没有下载地址"), Toast.LENGTH_SHORT).show();
            } else {
                openDownload(offer.url);
            }
        });
        updateDialog = dialog;
        // Clearing the field on dismiss lets a later offer show again.
        dialog.setOnDismissListener(d -> updateDialog = null);
        dialog.show();
    }

    private void openDownload(String url) {
        // Any exception while starting the view activity, such as no app to handle the URL, shows
        // a toast instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, Chinese.text("暂时打不开下载地址"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the home screen widgets each time the activity returns to the foreground.
        DayWidgets.refresh(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the gallery callback and the pending or visible update dialog, so neither refers
        // to the destroyed activity.
        AlmanacWidgets.setGallery(null);
        if (updateShow != null) {
            updateHandler.removeCallbacks(updateShow);
            updateShow = null;
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        super.onDestroy();
    }

}
