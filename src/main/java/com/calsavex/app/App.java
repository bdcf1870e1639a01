/*
 * Sets up app-wide state at process start: it opens the login store, restores the saved user and
 * portal, and installs the handler that Api runs on HTTP 401 to open the login screen.
 */
package com.calsavex.app;

import android.app.Application;

import com.calsavex.app.core.Api;
import com.calsavex.app.core.Session;
import com.calsavex.app.core.TokenStore;

/** 全局入口 */
public class App extends Application {

    // 短时间内只跳转一次登录页（避免多接口同时 401 弹多次）
    private static volatile long lastUnauthorizedAt = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        TokenStore.init(this);
        Session.get().restore();

        // 登录过期：跳转登录页
        Api.onUnauthorized = () -> {
            long now = System.currentTimeMillis();
            // Several requests that fail together each call this, so any call within 1500 ms of
            // the last one is dropped; for example, a second 401 arriving 800 ms later returns
            // here.
            if (now - lastUnauthorizedAt < 1500) return;
            lastUnauthorizedAt = now;
            android.content.Intent i = new android.content.Intent(
                    App.this, com.calsavex.app.ui.LoginActivity.class);
            // NEW_TASK is needed because the Application is not an Activity, and CLEAR_TASK drops
            // the back stack, so no screen from the old session stays open.
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("expired", true);
            startActivity(i);
        };
    }
}
