/*
 * A Robolectric test that switches on the traditional-script row on the Mine tab. It checks the
 * Mine texts, the nav bar, the almanac page and the hour row, then confirms the choice carries
 * over to a newly built SplashActivity and a relaunched MainActivity. Tapping the row again
 * restores simplified text. Expected traditional strings come from opencc4j's ZhConverterUtil.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChineseTest {

    @Test
    public void traditionalSwitchRewritesTheScreensAndSurvivesARestart() {
        MainActivity main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        ViewPager2 pager = main.findViewById(R.id.pager);
        // The day's yi text is read in simplified before the switch, so it can be converted to
        // build the expected value.
        String yi = AlmanacDay.from(AlmanacDay.at(pager.getCurrentItem())).yi;
        AppDriver.tap(root, R.id.navMine);
        AppDriver.tap(root, R.id.mineTraditionalRow);

        assertEquals(traditional("繁体中文"), AppDriver.text(root, R.id.mineTraditionalText));
        assertEquals(traditional("日历"), AppDriver.text(root, R.id.navCalendarText));
        assertEquals("桌面小組件", AppDriver.text(root, R.id.mineWidgetsText));
        AppDriver.tap(root, R.id.navAlmanac);
        View day = AppDriver.page(pager, pager.getCurrentItem());
        assertEquals(traditional(yi), AppDriver.text(day, R.id.yiText));
        // The hour row stacks stem, branch and luck: the branch 丑 on its own line stays 丑.
        ViewGroup hours = day.findViewById(R.id.hourRow);
        assertEquals("丑", ((TextView) hours.getChildAt(1)).getText().toString().split("\n")[1]);

        // A fresh SplashActivity, built after the switch, has to pick the saved choice up by
        // itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(traditional("万年历"), AppDriver.text(splash.getWindow().getDecorView(), R.id.splashName));
        View again = AppDriver.launch().getWindow().getDecorView();
        assertEquals(traditional("日历"), AppDriver.text(again, R.id.navCalendarText));

        // The second tap turns the setting off, and the same relaunched screen goes back to the
        // simplified texts.
        AppDriver.tap(again, R.id.navMine);
        AppDriver.tap(again, R.id.mineTraditionalRow);
        assertEquals("繁体中文", AppDriver.text(again, R.id.mineTraditionalText));
        assertEquals("日历", AppDriver.text(again, R.id.navCalendarText));
    }

    private static String traditional(String text) {
        // Converts simplified text to traditional with the library's default table.
        return ZhConverterUtil.toTraditional(text);
    }
}
