/*
 * Sets up the analytics SDK when the process starts: logging is on only for debuggable builds,
 * then it pre-initialises with the key and channel, records consent as granted and fully
 * initialises.
 */
package com.quatenor.wnl.cc;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class WnlApp extends Application {
    static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    private static final String CHANNEL = "official";
    private static boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.setLogEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        UMConfigure.preInit(this, UMENG_APP_KEY, CHANNEL);
        start();
    }

    private void start() {
        if (started) return;
        // The static flag keeps setup to once per process.
        started = true;
        UMConfigure.submitPolicyGrantResult(this, true);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.init(this, UMENG_APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
