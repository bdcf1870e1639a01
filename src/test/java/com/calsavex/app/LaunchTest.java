package com.calsavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.calsavex.app.core.Session;
import com.calsavex.app.ui.LoginActivity;
import com.calsavex.app.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The app starts from its launcher entry and, after the splash, reaches the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenLogin() {
        Context ctx = RuntimeEnvironment.getApplication();
        Session.get().clear();   // a logged-out user; the login store outlives one test
        // The manifest has two launcher entries; the app's own is the splash.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        boolean listed = false;
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(launch, 0)) {
            listed |= ri.activityInfo.name.equals(SplashActivity.class.getName());
        }
        assertTrue(listed);
        launch.setClassName(ctx, SplashActivity.class.getName());

        // The splash animates without end: a paused Choreographer draws a frame only as the clock
        // moves, so idling through the splash ends. The splash also measures its 3 s on the wall
        // clock, which the looper's clock does not move.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        try { Thread.sleep(3000); } catch (InterruptedException e) { throw new AssertionError(e); }
        for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPhone).getVisibility());
    }
}
