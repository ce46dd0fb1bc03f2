/*
 * Robolectric tests of the fortune card on the calendar tab and of the update offer. Each test
 * talks to a FortuneServer on loopback whose address reaches the app through the wnl.fortune.host
 * system property. Users are added with the form helper add, the asynchronous card is awaited with
 * AppDriver.waitFor, and some tests stop the server part-way to check the failure hint and the
 * cached reading. serve swaps in a server that reports a given version and download URL. offer
 * resets static fields of AppUpdate and MainActivity by reflection, so that the next launch checks
 * for an update again.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nlf.calendar.Solar;
import com.quatenor.wnl.cc.stubs.FortuneServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The fortune card and the update offer, against the stand-in backend on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class FortuneTest {
    /**
     * The current server. serve replaces it and stopStandIn stops it after each test.
     */
    private FortuneServer server;

    @Before
    public void startStandIn() throws Exception {
        // The default server reports version 1.0.0 and has an empty download URL.
        serve("1.0.0", "");
    }

    @After
    public void stopStandIn() {
        server.stop();
        // After the stop, the property is pointed at a fixed loopback address instead of the
        // closed port.
        System.setProperty("wnl.fortune.host", "127.0.0.1:9");
    }

    @Test
    public void anAddedUserSeesTheReadingOfTheSelectedDay() {
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        // With no user added, the card shows only this hint.
        assertEquals("添加出生信息后查看运势", AppDriver.text(root, R.id.fortuneHint));
        add(root, "张三");
        AppDriver.waitFor(() -> root.findViewById(R.id.fortuneBody).getVisibility() == View.VISIBLE);

        assertEquals("张三", AppDriver.text(root, R.id.fortuneName));
        // add turns only the hour wheel (to 8) and the year wheel (to 2020). The month and day are
        // therefore read back from the store, with MONTH being 0-based and so +1 for the text.
        Calendar birth = FortuneStore.latestBirth();
        assertEquals(String.format("阳历：2020-%02d-%02d 08:00", birth.get(Calendar.MONTH) + 1,
                birth.get(Calendar.DAY_OF_MONTH)), AppDriver.text(root, R.id.fortuneBirth));
        assertTrue(AppDriver.text(root, R.id.fortuneFinanceText).endsWith("%"));
        assertFalse(AppDriver.text(root, R.id.fortuneCaiwei).isEmpty());
        assertFalse(AppDriver.text(root, R.id.fortuneLuck).isEmpty());
        String reading = AppDriver.text(root, R.id.fortuneContent);
        assertFalse(reading.isEmpty());

        // Another day of the shown month: the 10th, or the 11th when today is the 10th.
        Solar today = new Solar();
        // If today is the 10th, then other is 11; otherwise it is 10. The cell index follows the
        // Sunday-first rule getWeek() of the 1st + day - 1.
        int other = today.getDay() == 10 ? 11 : 10;
        AppDriver.cell(root, new Solar(today.getYear(), today.getMonth(), 1).getWeek() + other - 1).performClick();
        // A different day must bring a different reading.
        AppDriver.waitFor(() -> !AppDriver.text(root, R.id.fortuneContent).equals(reading));
    }

    @Test
    public void aCachedReadingServesOnlyThePersonItWasReadFor() {
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        add(root, "张三");
        AppDriver.waitFor(() -> root.findViewById(R.id.fortuneBody).getVisibility() == View.VISIBLE);
        String reading = AppDriver.text(root, R.id.fortuneContent);
        // With the server stopped, any further request fails.
        server.stop();

        // The same name and birth, but a woman: her own request, which fails now, not his reading.
        add(root, "张三", R.id.fortuneUserFemale);
        AppDriver.waitFor(() -> AppDriver.text(root, R.id.fortuneHint).equals("运势暂时没有读到"));

        // He is still served from the cache with the backend down.
        AppDriver.tap(root, R.id.fortuneAdd);
        // A tap (dx 0) on the first row selects 张三 again, and zejiBack closes the user page.
        drag(((ViewGroup) root.findViewById(R.id.fortuneUserList)).getChildAt(0).findViewById(R.id.fortuneUserContent), 0);
        AppDriver.tap(root, R.id.zejiBack);
        // The card still shows his earlier reading with the server down, so that reading came from
        // the cache kept for him.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fortuneBody).getVisibility());
        assertEquals(reading, AppDriver.text(root, R.id.fortuneContent));
    }

    @Test
    public void latinNamesAndBirthsAfterYesterdayAreRefused() {
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        AppDriver.tap(root, R.id.fortuneAdd);
        ((EditText) root.findViewById(R.id.fortuneUserName)).setText("Tom");
        // Submitting a Latin name raises a toast and keeps the form open.
        AppDriver.tap(root, R.id.fortuneUserView);
        assertEquals("姓名只能填写中文", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.fortuneUserPage).getVisibility());

        Calendar day = Calendar.getInstance();
        // Months are passed 1-based. Today is refused and yesterday is accepted. 2023-02-29 is
        // refused because 2023 is not a leap year.
        assertFalse(FortuneStore.withinBirth(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(FortuneStore.withinBirth(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
        assertFalse(FortuneStore.withinBirth(2023, 2, 29));
    }

    @Test
    public void withTheBackendDownTheCardSaysSo() {
        server.stop();
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        add(root, "张三");
        AppDriver.waitFor(() -> AppDriver.text(root, R.id.fortuneHint).equals("运势暂时没有读到"));
        // When the fetch fails, the body stays hidden and only the hint shows.
        assertEquals(View.GONE, root.findViewById(R.id.fortuneBody).getVisibility());
    }

    @Test
    public void usersAreSelectedByTapAndDeletedBySwipe() {
        View root = AppDriver.launch().getWindow().getDecorView();
        AppDriver.tap(root, R.id.navCalendar);
        add(root, "张三");
        add(root, "李四");
        // The user added last becomes the selected one.
        assertEquals("李四", AppDriver.text(root, R.id.fortuneName));
        AppDriver.tap(root, R.id.fortuneAdd);
        ViewGroup list = root.findViewById(R.id.fortuneUserList);
        assertEquals(2, list.getChildCount());

        View first = list.getChildAt(0).findViewById(R.id.fortuneUserContent);
        // A list that scrolls away from under the finger cancels the touch: no one is chosen.
        long t = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 200, 60, 0));
        // The cancelled touch leaves 李四 selected.
        assertEquals("李四", FortuneStore.selected(root.getContext()).name);
        // A tap selects 张三 and shows the check mark on his row.
        drag(first, 0);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.fortuneUserCheck).getVisibility());
        assertEquals("张三", FortuneStore.selected(root.getContext()).name);

        first = list.getChildAt(0).findViewById(R.id.fortuneUserContent);
        // A left drag of 300 moves the row content left, which reveals its delete button.
        drag(first, -300);
        assertTrue(first.getTranslationX() < 0);
        AppDriver.tap(list.getChildAt(0), R.id.fortuneUserDelete);
        assertEquals(1, list.getChildCount());
        // Deleting the selected 张三 leaves one row, and 李四 becomes selected.
        assertEquals("李四", FortuneStore.selected(root.getContext()).name);
    }

    @Test
    public void anUpdateOfferOpensItsDownloadOrSaysThereIsNone() throws Exception {
        // The offer dialog's title starts with the version the server reports.
        serve("2.0.0", "http://127.0.0.1/app.apk");
        View update = offer();
        assertEquals("2.0.0新版本发布啦", AppDriver.text(update, R.id.updateTitle));
        AppDriver.tap(update, R.id.updateNow);
        // Update now starts an ACTION_VIEW intent carrying the download URL.
        Intent view = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());

        // A newer version with an empty URL makes Update now show a toast instead.
        serve("2.0.1", "");
        AppDriver.tap(offer(), R.id.updateNow);
        assertEquals("暂时没有下载地址", ShadowToast.getTextOfLatestToast());
    }

    private void serve(String version, String url) throws Exception {
        if (server != null) server.stop();
        // The port is read back from server.port() instead of being fixed, and then published
        // through the property.
        server = FortuneServer.start(0, version, url);
        System.setProperty("wnl.fortune.host", "127.0.0.1:" + server.port());
    }

    /** A fresh process's first start, which fetches the offer once, and the dialog it shows. */
    private static View offer() throws Exception {
        set(AppUpdate.class, "started", false);
        set(AppUpdate.class, "finished", false);
        set(AppUpdate.class, "listener", null);
        set(MainActivity.class, "updateChecked", false);
        AppDriver.launch();
        // Waits until the latest dialog is the one holding updateTitle, not just any dialog.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.updateTitle) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // field.set(null, value) writes a static field, and setAccessible lets it reach private
        // fields.
        field.set(null, value);
    }

    private static void add(View root, String name) {
        // Adds the user as male.
        add(root, name, R.id.fortuneUserMale);
    }

    /** Adds a user through the form: a name, the sex, the birth hour and year from the wheels. */
    private static void add(View root, String name, int sex) {
        AppDriver.tap(root, R.id.fortuneAdd);
        AppDriver.tap(root, sex);
        ((EditText) root.findViewById(R.id.fortuneUserName)).setText(name);
        // The birth field opens a sheet whose wheels are turned below.
        AppDriver.tap(root, R.id.fortuneUserBirthText);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AppDriver.turn(sheet.findViewById(R.id.birthHour), 8);
        AppDriver.turn(sheet.findViewById(R.id.birthYear), 2020);
        AppDriver.tap(sheet.getWindow().getDecorView(), R.id.birthConfirm);
        // Submits the form, which runs the name check.
        AppDriver.tap(root, R.id.fortuneUserView);
    }

    /** A finger put down on view, moved dx sideways and lifted; dx 0 is a tap. */
    private static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
        // With dx 0 the loop is skipped, so only DOWN and UP are sent. Otherwise four moves, 10 ms
        // apart, reach i/4 of dx.
        for (int i = 1; i <= 4 && dx != 0; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200 + dx * i / 4, 20, 0));
        }
        // The lift comes at t + 50, at x = 200 + dx and the same y = 20.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200 + dx, 20, 0));
        AppDriver.settle();
    }
}
