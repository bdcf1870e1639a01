/*
 * Shows the animated splash for at least MIN_SPLASH_MS, then opens WebActivity on the agent page
 * when a session exists or the login screen otherwise. route rechecks the elapsed time and reposts
 * itself until the minimum has passed, and routed ensures it navigates only once.
 */
package com.calsavex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.calsavex.app.core.Session;

public class SplashActivity extends Activity {

    private static final long MIN_SPLASH_MS = 3000;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private QpsSplashView splashView;
    private boolean routed = false;
    /**
     * Taken when the instance is built, as the start of the minimum display time.
     */
    private final long startAt = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(Color.parseColor("#0B1424"));
        getWindow().setNavigationBarColor(Color.parseColor("#0B1424"));
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.parseColor("#0B1424"));
        splashView = new QpsSplashView(this); root.addView(splashView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root); splashView.start();
        splashView.setStatus(Session.get().loggedIn() ? "正在恢复登录状态…" : "准备好，开始获客…");
        ui.postDelayed(this::route, MIN_SPLASH_MS);
    }

    private void route() {
        if (routed || isFinishing()) return;
        boolean logged = Session.get().loggedIn();
        // A call at 2,900 ms leaves remain at 100 and reposts itself for that long.
        long remain = MIN_SPLASH_MS - (System.currentTimeMillis() - startAt);
        if (remain > 0) { ui.postDelayed(this::route, remain); return; }
        routed = true;
        splashView.setStatus(logged ? "正在进入小元…" : "正在打开登录页…");
        // The 260 ms pause lets the new status line be drawn before the next screen appears.
        ui.postDelayed(() -> {
            Intent it = logged
                    ? new Intent(this, WebActivity.class).putExtra("url", "https://ai.brand.example/m/agent").putExtra("title", "小元")
                    : new Intent(this, LoginActivity.class);
            startActivity(it);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }, 260);
    }

    /**
     * Stops the animator so it stops invalidating a destroyed view.
     */
    @Override protected void onDestroy() { if (splashView != null) splashView.stop(); super.onDestroy(); }
}
