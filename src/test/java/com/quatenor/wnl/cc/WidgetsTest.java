/*
 * Robolectric tests of the home-screen widgets. They cover the gallery on the Mine tab, each
 * DayWidgets provider placed through ShadowAppWidgetManager, and taps on placed widgets. The
 * expected day is today's Solar day of the month. A tap on the month calendar widget starts
 * SplashActivity with an intent that opens MainActivity on the calendar. Handing MainActivity the
 * EXTRA_OPEN_TAB extra through newIntent also moves an already running instance to the calendar.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nlf.calendar.Solar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new instance for each test, so these fields are set up again every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The day number has no padding, for example "5" rather than "05".
     */
    private final String today = String.valueOf(new Solar().getDay());

    @Test
    public void galleryShowsTheSevenSamplesAndOffersToPinOne() {
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navMine);
        AppDriver.tap(root, R.id.mineWidgets);
        ViewGroup list = root.findViewById(R.id.widgetList);
        // The two small samples share the first row; the other five come with their captions.
        assertEquals(11, list.getChildCount());
        assertEquals(today, AppDriver.text(list.getChildAt(0), R.id.dayText));
        assertEquals(today, AppDriver.text(list.getChildAt(0), R.id.calSolar));
        // The sample at child 3 has to carry a drawable in its calGrid image.
        assertNotNull(((ImageView) list.getChildAt(3).findViewById(R.id.calGrid)).getDrawable());

        // Only with pinning supported does a tap on a sample offer the "添加到桌面" dialog.
        widgets.setRequestPinAppWidgetSupported(true);
        list.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("添加到桌面", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void placedWidgetsShowTodaysData() {
        assertEquals(today, placed(DayWidgets.AlmanacSmall.class, R.layout.widget_almanac_small, R.id.dayText));
        assertEquals(today, placed(DayWidgets.AlmanacCompact.class, R.layout.widget_almanac_compact, R.id.dayText));
        assertEquals(today, placed(DayWidgets.AlmanacFull.class, R.layout.widget_almanac_full, R.id.dayText));
        assertEquals(today, placed(DayWidgets.CalendarBanner.class, R.layout.widget_calendar_banner, R.id.calSolar));
        assertEquals(today, placed(DayWidgets.CalendarWeek.class, R.layout.widget_calendar_week, R.id.calSolar));
        assertEquals(today, placed(DayWidgets.CalendarLarge.class, R.layout.widget_calendar_large, R.id.calSolar));
        // The month widget's header starts with the year and an unpadded month, for example
        // "2025年3月".
        Solar now = new Solar();
        assertTrue(placed(DayWidgets.CalendarMonth.class, R.layout.widget_calendar_month, R.id.calHeader)
                .startsWith(now.getYear() + "年" + now.getMonth() + "月"));
    }

    @Test
    public void aTapOnACalendarWidgetOpensTodaysCalendar() {
        int almanac = widgets.createWidget(DayWidgets.AlmanacSmall.class, R.layout.widget_almanac_small);
        widgets.getViewFor(almanac).findViewById(R.id.widgetRoot).performClick();
        // An almanac widget's tap starts an activity without the open-tab extra.
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_OPEN_TAB));

        int month = widgets.createWidget(DayWidgets.CalendarMonth.class, R.layout.widget_calendar_month);
        widgets.getViewFor(month).findViewById(R.id.widgetRoot).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The month widget goes through SplashActivity, and that same intent is handed to
        // MainActivity below.
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = AppDriver.launch(open).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendarPage).getVisibility());
        // The calendar opens on today, so its yi text matches today's almanac.
        assertEquals(AlmanacDay.from(new Solar()).yi, AppDriver.text(main.getWindow().getDecorView(), R.id.calendarYi));

        // The app already runs with its widgets page open: the calendar takes its place.
        ActivityController<MainActivity> running = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        View root = running.get().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navMine);
        AppDriver.tap(root, R.id.mineWidgets);
        // The running activity gets the calendar request through newIntent instead of a new
        // launch.
        running.newIntent(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.OPEN_CALENDAR));
        AppDriver.settle();
        // The widgets page closes, and the bottom nav and calendar show again.
        assertEquals(View.GONE, root.findViewById(R.id.widgetsPage).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottomNav).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.calendarPage).getVisibility());
    }

    private String placed(Class<? extends AppWidgetProvider> provider, int layout, int id) {
        int widget = widgets.createWidget(provider, layout);
        // Lets the provider's update finish before the widget's view is read.
        AppDriver.settle();
        return AppDriver.text(widgets.getViewFor(widget), id);
    }
}
