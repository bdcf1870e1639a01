/*
 * Drives MainActivity against the test server: each test resets it and the local login, then
 * Shell.start logs a seeded phone in and builds a settled shell. Assertions read the fragment
 * shown and the bottom navigation's selected item. Taps are followed by TestServer.settle, so HTTP
 * calls and the main-looper work they post finish before checking. The notice test edits the
 * server's collection in place, so the shell's later refresh sees the change.
 */
package com.calsavex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.account.AccountFragment;
import com.calsavex.app.ui.home.HomeFragment;
import com.calsavex.app.ui.mine.MineFragment;
import com.calsavex.app.ui.msg.MsgFragment;
import com.calsavex.app.ui.task.TaskFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main shell against the stand-in: tabs per role, the unread badge, 小元, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Set by each test; nav and backFromAccounts read it.
     */
    private MainActivity a;

    @Before
    public void setUp() {
        TestServer.reset();
    }

    private BottomNavigationView nav() { return a.findViewById(R.id.nav); }

    /** Taps that entry, which opens 我的账号 over the shell, then Back: that page and tab show again. */
    private void backFromAccounts(int entry, Class<?> page, int tab) {
        a.findViewById(entry).performClick();
        TestServer.settle();
        assertTrue(Shell.shown(a) instanceof AccountFragment);
        a.onBackPressed();
        TestServer.settle();
        // Both the page and its tab are checked: Back must restore the page shown before the
        // overlay and the tab it belongs to.
        assertEquals(page, Shell.shown(a).getClass());
        assertEquals(tab, nav().getSelectedItemId());
    }

    @Test
    public void loggedOutUserGoesToLogin() {
        // No login first: the shell starts login and finishes at once.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void customerTabsSwitch() {
        a = Shell.start("13800000001");
        // The arrays run in parallel; home comes last, so the loop also proves a return to the
        // first tab.
        int[] tabs = {R.id.nav_task, R.id.nav_msg, R.id.nav_mine, R.id.nav_home};
        Class<?>[] pages = {TaskFragment.class, MsgFragment.class, MineFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav().findViewById(tabs[i]).performClick();
            TestServer.settle();
            assertEquals(pages[i], Shell.shown(a).getClass());
            assertEquals(tabs[i], nav().getSelectedItemId());
        }
    }

    @Test
    public void backLeavesOverlayThenTwiceExits() {
        a = Shell.start("13800000001");
        backFromAccounts(R.id.quickAccounts, HomeFragment.class, R.id.nav_home);
        // Leaving the overlay with Back shows no toast; the exit warning starts only from a bare
        // tab.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The first Back on the home tab only warns; the second one finishes the shell.
        a.onBackPressed();
        assertEquals("再按一次退出云帆", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreatedShellShowsOnePage() {
        TestServer.login("13800000001");
        // The controller is kept so recreate can rebuild the same activity from its saved state.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        TestServer.settle();
        nav().findViewById(R.id.nav_mine).performClick();
        TestServer.settle();
        // rotation: the activity is built again from its saved state
        a = c.recreate().get();
        TestServer.settle();
        // Counting added, non-hidden fragments would catch a page restored from saved state
        // showing beside a new one; after recreation only home shows, not the 我的 tab picked
        // before.
        int shown = 0;
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) shown++;
        }
        assertEquals(1, shown);
        assertTrue(Shell.shown(a) instanceof HomeFragment);
        assertEquals(R.id.nav_home, nav().getSelectedItemId());
    }

    @Test
    public void badgeCountsUnreadNotices() {
        JsonArray n = Shell.emptied("notices");
        // Of five notices, three are unread for user 1; one is read and one belongs to user 2, so
        // the badge should read 3.
        for (int i = 0; i < 3; i++) n.add(Shell.rec("id", 9100 + i, "readFlag", false));
        n.add(Shell.rec("id", 9110, "readFlag", true));
        n.add(Shell.rec("id", 9111, "userId", 2, "readFlag", false));
        a = Shell.start("13800000001");
        assertEquals(3, nav().getBadge(R.id.nav_msg).getNumber());

        // Marking those three read in the server's list and refreshing removes the badge instead
        // of showing 0.
        for (int i = 0; i < 3; i++) n.get(i).getAsJsonObject().addProperty("readFlag", true);
        a.refreshBadge();
        TestServer.settle();
        assertNull(nav().getBadge(R.id.nav_msg));
    }

    @Test
    public void agentEntryOpensXiaoyuan() {
        a = Shell.start("13800000001");
        // The agent entry opens a page outside the shell and leaves the home tab and page
        // selected.
        nav().findViewById(R.id.nav_agent).performClick();
        assertEquals("https://ai.brand.example/m/agent", Shell.opened(a));
        assertEquals(R.id.nav_home, nav().getSelectedItemId());
        assertTrue(Shell.shown(a) instanceof HomeFragment);
    }

    @Test
    public void staffWorkTabIsThePortalAndBackWalksItsHistory() {
        a = Shell.start("13800000002");
        // Staff have no home tab; the work tab is selected first and holds the portal.
        assertNull(nav().getMenu().findItem(R.id.nav_home));
        assertEquals(R.id.nav_work, nav().getSelectedItemId());
        assertTrue(Shell.shown(a) instanceof WebShellFragment);
        assertEquals("销售版", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        WebView web = a.findViewById(R.id.webView);
        assertEquals("https://guanli.example", shadowOf(web).getLastLoadedUrl());

        // the user followed a link inside the portal
        shadowOf(web).pushEntryToHistory("https://guanli.example");
        shadowOf(web).pushEntryToHistory("https://guanli.example/orders");
        // With two history entries, the first Back calls goBack once and shows no exit toast.
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Once the portal has no page to go back to, Back starts the exit warning.
        a.onBackPressed();
        assertEquals("再按一次退出云帆", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // 我的 carries the portal's role tag
        nav().findViewById(R.id.nav_mine).performClick();
        TestServer.settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mineRoleTag).getVisibility());
        assertEquals("销售版", ((TextView) a.findViewById(R.id.mineRoleTag)).getText().toString());

        // a page opened from 我的 closes on Back, back to the portal
        backFromAccounts(R.id.rowAccount, WebShellFragment.class, R.id.nav_work);
        assertFalse(a.isFinishing());
    }
}
