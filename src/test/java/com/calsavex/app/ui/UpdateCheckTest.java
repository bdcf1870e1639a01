/*
 * Tests the app's update check by editing the version record that TestServer serves under
 * version.latest, then starting MainActivity through Shell and waiting for the dialog or toast
 * that results. Every test resets the server first and may raise versionNo or set forceUpdate on
 * that record. The check is then triggered in one of two ways: the first home view runs it on its
 * own, or checkFromMine stamps it as done and taps the update row in the mine tab. The result
 * arrives off the main thread, so each assertion waits behind waitFor, which polls with settle
 * until a condition holds or ten seconds pass.
 */
package com.calsavex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.core.TokenStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The update check against the stand-in's version manifest (3.1.1 = this build, unless a test raises it). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private MainActivity a;

    @Before
    public void setUp() {
        // Runs before every test because the tests below change the version record in place, and
        // each one must start from the reset data.
        TestServer.reset();
    }

    private static JsonObject latest() {
        // Tests call addProperty on this object before the activity starts, so the edit is already
        // there when the check asks for the manifest.
        return TestServer.server().store().root().getAsJsonObject("version").getAsJsonObject("latest");
    }

    /** The check runs on a worker of its own, which settle does not wait for. */
    private static void waitFor(BooleanSupplier done) {
        // Passes run about 20 ms apart for at most 10 000 ms. Each pass calls settle first and
        // only then tests the condition, so a result posted back from the worker is seen on the
        // following pass.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            TestServer.settle();
            if (done.getAsBoolean()) return;
            // The interrupt is rethrown unchecked so waitFor needs no throws clause, and an
            // interrupted test fails instead of looping on.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        // Reached only when the deadline passes and the condition never held.
        fail("timed out");
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null unless the newest dialog is both showing and has dlgTitle. This keeps a
        // dismissed or unrelated dialog from satisfying waitFor(() -> dialog() != null).
        return d != null && d.isShowing() && d.findViewById(R.id.dlgTitle) != null ? d : null;
    }

    /** Opens 我的 (the silent check of 首页 already stamped) and taps 检查更新. */
    private void checkFromMine() {
        // Stamping the check before start keeps the home view from raising its own prompt, so the
        // only result seen afterwards comes from the row tap.
        TokenStore.get().markUpdateChecked();
        a = Shell.start("13800000001");
        a.findViewById(R.id.nav_mine).performClick();
        // The mine page must be in place before rowUpdate can be found and clicked.
        TestServer.settle();
        a.findViewById(R.id.rowUpdate).performClick();
    }

    @Test
    public void firstHomeViewShowsNewerVersion() {
        latest().addProperty("versionNo", "3.2.0");
        // The token is left unstamped here, so starting the activity alone is enough to run the
        // check.
        a = Shell.start("13800000001");
        waitFor(() -> dialog() != null);
        assertEquals("发现新版本 v3.2.0", Shell.text(dialog(), R.id.dlgTitle));
    }

    @Test
    public void sameVersionToastsLatest() {
        checkFromMine();
        // The version record is untouched, so it matches this build and only a toast appears,
        // naming v3.1.1.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本 v3.1.1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsLogsAndInstalls() {
        latest().addProperty("versionNo", "3.2.0");
        checkFromMine();
        waitFor(() -> dialog() != null);
        Dialog d = dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnLater).getVisibility());
        d.findViewById(R.id.btnUpdate).performClick();
        // The dialog closes itself once the download finishes; it is still referenced as d
        // afterwards so its bar can be read.
        waitFor(() -> !d.isShowing());
        // A bar still at 100 after dismissal shows that progress reached the end before the dialog
        // went away.
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.dlgBar)).getProgress());
        boolean logged = false;
        for (JsonElement e : TestServer.server().store().list("downloadLogs")) {
            JsonObject o = e.getAsJsonObject();
            // The |= lets any one matching log entry pass the test, whatever its position or the
            // other entries in downloadLogs.
            logged |= "download".equals(o.get("action").getAsString()) && "3.2.0".equals(o.get("versionNo").getAsString());
        }
        assertTrue(logged);
        // The install step is checked through the activity it starts: a view intent carrying the
        // Android package MIME type.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void forcedUpdateCannotBePutOff() {
        latest().addProperty("versionNo", "3.2.0");
        // Sets forceUpdate as the number 1 next to the raised version, which turns the prompt into
        // one that cannot be dismissed.
        latest().addProperty("forceUpdate", 1);
        checkFromMine();
        waitFor(() -> dialog() != null);
        Dialog d = dialog();
        assertEquals(View.GONE, d.findViewById(R.id.btnLater).getVisibility());
        // Back is pressed on the dialog itself; it stays showing, and the shadow reports it as not
        // cancelable.
        d.onBackPressed();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
    }
}
