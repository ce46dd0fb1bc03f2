package com.quatenor.wnl.cc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * In-app update offer, fetched once from up.json on a single worker thread.
 * A listener registered while the fetch is in flight is called back on the
 * main thread.
 */
public final class AppUpdate {

    public interface Listener {
        /** Called with an offer whose version differs from the installed one. */
        void onOffer(Offer offer);
    }

    public static final class Offer {
        public final String version; // "up" from up.json
        public final String url;     // "down" from up.json
        Offer(String version, String url) {
            this.version = version;
            this.url = url;
        }
    }

    private static final String PATH = "/cache/hl/up.json";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();

    // State shared between the background task and check() callers, guarded by LOCK.
    private static boolean started;
    private static boolean finished;
    private static Offer pending;
    private static Listener listener;

    private AppUpdate() {}

    /** Start the fetch without registering a listener. */
    static void warm(Context context) {
        begin(context.getApplicationContext());
    }

    /**
     * Registers the listener; an offer that already arrived is delivered on the
     * main thread, otherwise the fetch is started unless it already finished.
     */
    static void check(Context context, Listener l) {
        Offer ready;
        synchronized (LOCK) {
            // The latest caller replaces any earlier listener. A fetch still in flight reports to
            // whichever listener is registered when it finishes.
            listener = l;
            ready = pending;
            // An offer is handed out once. Clearing it keeps a later check() from delivering it
            // again.
            pending = null;
            // Delivered here, or nothing more will come: the screen is not held.
            if (ready != null || finished) listener = null;
            // Once the fetch has finished with nothing pending, nothing is fetched again for the
            // life of the process.
            if (ready == null && finished) return;
        }
        if (ready != null) {
            MAIN.post(() -> l.onOffer(ready));
            return;
        }
        begin(context.getApplicationContext());
    }

    /** Start the single background fetch unless one was already started. */
    private static void begin(Context app) {
        final String current = versionName(app);
        synchronized (LOCK) {
            // started is never reset, so at most one fetch runs per process however many callers
            // race here.
            if (started) return;
            started = true;
        }
        EXECUTOR.execute(() -> {
            Offer offer = load();
            Listener target = null;
            synchronized (LOCK) {
                // Set even when load() failed, so a failed fetch is not retried.
                finished = true;
                // Any difference counts, not only a higher version. When the installed name is
                // unknown (""), every offer that has a version is passed on.
                if (offer != null && !offer.version.equals(current)) {
                    if (listener != null) {
                        target = listener;
                    } else {
                        pending = offer; // hand over to a later check()
                    }
                } else {
                    pending = null;
                }
                listener = null;
            }
            if (target != null) {
                Listener deliver = target;
                // Posted after leaving the lock, so the listener runs on the main thread without
                // holding LOCK.
                MAIN.post(() -> deliver.onOffer(offer));
            }
        });
    }

    /** Fetch and parse up.json; never throws, returns null on any failure or missing version. */
    private static Offer load() {
        try {
            String body = FortuneClient.get(PATH);
            if (body != null && !body.isEmpty()) {
                JSONObject root = new JSONObject(body);
                String version = root.optString("up", "").trim();
                if (version.isEmpty()) return null;
                // Only "up" is required. The url may be empty.
                return new Offer(version, root.optString("down", "").trim());
            }
        } catch (Exception e) {
            // fall through
        }
        return null;
    }

    /** Installed versionName, or "" when unknown. */
    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
