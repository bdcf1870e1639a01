/*
 * Covers the mine tab: profile, credits and plan, pull-to-refresh, rows that open web or native
 * pages, the agent hint switch, the about dialog and logout. Most tests start MainActivity signed
 * in through Shell.start and switch to the tab with openMine, which settles so the tab's requests
 * are served before views are read. Two tests build MainActivity with Robolectric directly
 * instead. One rebuilds it after a toggle to check that the setting survives a restart; the other
 * builds it after TestServer.login and uses the token that login returned to confirm the server
 * rejects it after logout.
 */
package com.calsavex.app.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.core.Api;
import com.calsavex.app.core.Session;
import com.calsavex.app.ui.LoginActivity;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.calsavex.app.ui.account.AccountFragment;
import com.calsavex.app.ui.data.DataFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Request;
import okhttp3.Response;

/** 我的 against the stand-in: user 1 (张小满, verified, with an enterprise, credits and a plan). */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    private MainActivity a;

    @Before
    public void setUp() {
        TestServer.reset();
    }

    /**
     * Returns the activity it was given, so the call can wrap Shell.start or Robolectric's builder
     * in one expression.
     */
    private MainActivity openMine(MainActivity main) {
        main.findViewById(R.id.nav_mine).performClick();
        TestServer.settle();
        return main;
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void showsProfileCreditsAndPlan() {
        a = openMine(Shell.start("13800000001"));
        assertEquals("张小满", text(R.id.mineName));
        assertEquals("张", text(R.id.mineAvatarFallback));
        // The phone number is shown with its middle four digits masked.
        assertEquals("138****0001", text(R.id.minePhone));
        assertEquals(View.GONE, a.findViewById(R.id.mineRoleTag).getVisibility());
        assertEquals("已实名", text(R.id.minePillRealname));
        assertEquals(View.VISIBLE, a.findViewById(R.id.minePillEnterprise).getVisibility());
        assertEquals("12680", text(R.id.mineCreditsTotal));
        assertEquals("≈ ¥1268.00", text(R.id.mineCreditsYuan));
        assertEquals("专业版·年度", text(R.id.minePlanLabel));
        assertEquals("v3.1.1", text(R.id.mineVersionValue));
    }

    @Test
    public void pullToRefreshReloads() {
        a = openMine(Shell.start("13800000001"));
        TestServer.server().store().byId("credits", 1201).addProperty("total", 300.5);
        Shell.emptied("plans");
        Shell.pull(a.findViewById(R.id.mineSwipe));
        // A fractional total is shown with two decimals, and the yuan figure is 300.5 / 10 =
        // 30.05.
        assertEquals("300.50", text(R.id.mineCreditsTotal));
        assertEquals("≈ ¥30.05", text(R.id.mineCreditsYuan));
        // With no plan records left, the plan card falls back to the no-plan label.
        assertEquals("未开通套餐", text(R.id.minePlanLabel));
    }

    @Test
    public void webRowsOpenTheirPages() {
        a = openMine(Shell.start("13800000001"));
        int[] ids = {R.id.rowMessages, R.id.rowSettings, R.id.rowDownload, R.id.mineCreditsDetail, R.id.minePlans};
        String[] paths = {"/notifications", "/settings", "/download-app", "/credits", "/plans"};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals("https://ai.brand.example" + paths[i], Shell.opened(a));
        }
        LinearLayout more = a.findViewById(R.id.mineMoreList);
        assertEquals(8, more.getChildCount());
        // The more list has eight rows; the last one opens the audit log page.
        more.getChildAt(7).performClick();
        assertEquals("https://ai.brand.example/audit-logs", Shell.opened(a));
    }

    @Test
    public void nativeRowsOpenAccountsAndReport() {
        a = openMine(Shell.start("13800000001"));
        a.findViewById(R.id.rowAccount).performClick();
        TestServer.settle();
        assertTrue(Shell.shown(a) instanceof AccountFragment);
        // Returning to the mine tab first is needed because the account row replaced the shown
        // page.
        a.findViewById(R.id.nav_mine).performClick();
        a.findViewById(R.id.rowReport).performClick();
        TestServer.settle();
        assertTrue(Shell.shown(a) instanceof DataFragment);
    }

    @Test
    public void agentHintIsKeptAcrossRestarts() {
        a = openMine(Shell.start("13800000001"));
        SwitchMaterial sw = a.findViewById(R.id.swAgentHint);
        assertTrue(sw.isChecked());
        // The switch starts checked, and this click turns it off before the activity is finished
        // and built again.
        sw.performClick();
        a.finish();
        a = openMine(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A fresh activity, not the finished one, reads the switch as off, so the choice was
        // stored outside the activity.
        assertFalse(((SwitchMaterial) a.findViewById(R.id.swAgentHint)).isChecked());
    }

    @Test
    public void aboutShowsCompany() {
        a = openMine(Shell.start("13800000001"));
        a.findViewById(R.id.rowAbout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog title is found through appcompat's alertTitle id.
        assertEquals("关于轻品社", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void logoutEndsTokenAndOpensLogin() throws Exception {
        // The token is kept so the server can be asked directly, once logout is done, whether it
        // still accepts it.
        String token = TestServer.login("13800000001");
        a = openMine(Robolectric.buildActivity(MainActivity.class).setup().get());
        a.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(Session.get().loggedIn());
        // Sends the old bearer token straight to the user info endpoint; a 401 shows the server
        // ended the token, not just the local session.
        Request r = new Request.Builder().url(Api.BASE + "/user/info").header("Authorization", "Bearer " + token).build();
        try (Response resp = Api.client().newCall(r).execute()) {
            assertEquals(401, resp.code());
        }
    }
}
