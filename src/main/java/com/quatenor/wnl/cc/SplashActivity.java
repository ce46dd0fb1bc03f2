/*
 * Shows the splash layout, applies the saved "traditional" setting to its title, calls
 * AppUpdate.warm, then after 1.2 seconds opens MainActivity and finishes. One Handler on the main
 * looper holds a single Runnable, so onNewIntent restarts the delay instead of adding a second
 * launch, and onDestroy cancels it.
 */
package com.quatenor.wnl.cc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SplashActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks matches the Runnable that was posted.
     */
    private final Runnable openMain = this::openMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Pads the root by the status bar and navigation bar insets so content stays clear of the
        // system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splashRoot), (view, insets) -> {
            view.setPadding(0,
                    insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                    0,
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return insets;
        });
        // Must run before Chinese.set so the splash name uses the stored preference, which
        // defaults to false.
        Chinese.setEnabled(getSharedPreferences("mine", MODE_PRIVATE).getBoolean("traditional", false));
        Chinese.set(findViewById(R.id.splashName), getString(R.string.splash_name));
        AppUpdate.warm(this);
        handler.postDelayed(openMain, 1200L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets openMain read open_tab from the newest intent.
        setIntent(intent);
        handler.removeCallbacks(openMain);
        handler.postDelayed(openMain, 1200L);
    }

    private void openMain() {
        if (isFinishing()) return;
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent() != null) {
            String openTab = getIntent().getStringExtra("open_tab");
            if (openTab != null) intent.putExtra("open_tab", openTab);
        }
        startActivity(intent);
        finish();
        // Zero animations make the switch to the main screen instant.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
