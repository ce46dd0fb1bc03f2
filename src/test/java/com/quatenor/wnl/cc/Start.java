/*
 * Starts a FortuneServer and points the app at it before the first activity is built. It then
 * reads each activity's class from its intent, idles the main looper and captures the screen.
 * Screenshots need real pixels, which the class-level NATIVE graphics mode provides.
 */
package com.quatenor.wnl.cc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quatenor.wnl.cc.stubs.FortuneServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): the host's part of running the app, as Android does. It launches the
 * manifest's launcher activity and follows each activity it starts, printing every screen's
 * visible text and saving its screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        FortuneServer server = FortuneServer.start(0, "1.0.0", "");
        System.setProperty("wnl.fortune.host", "127.0.0.1:" + server.port());
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The loop ends when an activity starts no other.
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Each of 25 rounds idles 100 ms of looper time, 2.5 s in all. The real 20 ms sleep
            // gives work on other threads time to post back to the looper.
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            show(type.getSimpleName(), activity.getWindow().getDecorView());
            // Only the first activity this one started is followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name + ": " + AppDriver.shownText(root));
        // The bitmap takes the decor view's laid-out size, and draw renders into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens when it
        // is missing.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
