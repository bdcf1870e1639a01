/*
 * The start, not a test: runs the app as a user would open it, from the manifest's launcher entry,
 * in Robolectric against the stand-in server (stubs/). main starts the stand-in, points the app's
 * Api at it through the system property calsavex.host, then runs Start.Run with JUnitCore. Run
 * follows the screens the app reaches (splash, then login, or the 小元 page when logged in) and,
 * for each, prints the activity, its visible texts and the path of a PNG screenshot written to
 * target/start/<n>-<Activity>.png. The exit status is 0 when every screen was reached and drawn.
 */
package com.calsavex.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.app.ui.SplashActivity;
import com.calsavex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Start {

    private Start() {}

    public static void main(String[] args) {
        StubServer server = StubServer.start(0);
        // Api reads this once, when the class loads, so it must be set before the app runs.
        System.setProperty("calsavex.host", server.base());
        System.out.println("stand-in server: " + server.base());
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println("FAILED: " + f.getTestHeader());
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /** Runs inside Robolectric: the launcher entry, then each screen the app starts next. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    public static class Run {

        /** More screens than this means the app keeps starting activities on its own. */
        private static final int MAX_SCREENS = 6;

        @Test
        public void start() throws Exception {
            // The splash animates without end; a paused Choreographer draws frames only as the
            // clock is advanced below, instead of running them forever inside one idle.
            ShadowChoreographer.setPaused(true);
            File dir = new File("target/start").getAbsoluteFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File[] old = dir.listFiles((d, name) -> name.endsWith(".png"));
            if (old != null) for (File f : old) f.delete();

            Intent next = launcherIntent();
            for (int n = 1; next != null; n++) {
                if (n > MAX_SCREENS) throw new AssertionError("the app keeps opening screens");
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName(),
                        true, getClass().getClassLoader()).asSubclass(Activity.class);
                Activity a = Robolectric.buildActivity(cls, next).setup().get();
                // The splash is drawn mid-animation, then given the time it takes to route (its
                // minimum of 3 s, a re-check and a 260 ms fade); other screens settle at once.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a instanceof SplashActivity ? 1200 : 300));
                report(n, a, dir);
                if (a instanceof SplashActivity) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                next = shadowOf(a).getNextStartedActivity();
            }
        }

        /** The MAIN/LAUNCHER entry of the manifest that opens SplashActivity. */
        private static Intent launcherIntent() {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx.getPackageName());
            for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(launch, 0)) {
                if (ri.activityInfo.name.equals(SplashActivity.class.getName())) {
                    return launch.setClassName(ctx, ri.activityInfo.name);
                }
            }
            throw new AssertionError("no launcher entry opens " + SplashActivity.class.getName());
        }

        private static void report(int n, Activity a, File dir) throws IOException {
            View decor = a.getWindow().getDecorView();
            System.out.println();
            System.out.println("screen " + n + ": " + a.getClass().getName());
            List<String> texts = new ArrayList<>();
            collectTexts(decor, texts);
            for (String t : texts) System.out.println("  " + t);
            if (texts.isEmpty()) System.out.println("  (no text views; the screen draws itself)");

            if (decor.getWidth() == 0 || decor.getHeight() == 0) throw new AssertionError("screen " + n + " has no size");
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File png = new File(dir, n + "-" + a.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written: " + png);
            }
            System.out.println("  screenshot: " + png.getPath());
        }

        /** The texts of shown TextViews (buttons and inputs too), in layout order; empty inputs give their hint. */
        private static void collectTexts(View v, List<String> out) {
            if (!v.isShown()) return;
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString().trim();
                if (!text.isEmpty()) out.add(text);
                else if (tv.getHint() != null && tv.getHint().length() > 0) out.add("[" + tv.getHint() + "]");
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
            }
        }
    }
}
