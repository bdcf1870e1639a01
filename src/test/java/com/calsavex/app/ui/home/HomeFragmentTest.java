/*
 * Verifies the home tab's cards as MainActivity first shows them: greeting, credits, plan, today's
 * metrics, trend, in-progress tasks, accounts and the notice dot. setUp resets TestServer and then
 * replaces the tasks and notices collections with records built by Shell.rec, so the task and
 * notice figures follow from those records rather than the seed. Failures are driven by the
 * store's failing list, and reloads by editing records and then pulling the SwipeRefreshLayout or
 * tapping an error. Navigation is checked by the class of the shown fragment or by the address
 * given to a web page.
 */
package com.calsavex.app.ui.home;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.calsavex.app.ui.account.AccountFragment;
import com.calsavex.app.ui.data.DataFragment;
import com.calsavex.app.ui.msg.MsgFragment;
import com.calsavex.app.ui.task.TaskFragment;
import com.calsavex.app.util.Fmt;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 首页 against the stand-in: user 1 (张小满) with its seeded credits, plan, figures and accounts. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity a;

    @Before
    public void setUp() {
        TestServer.reset();
        // Four running tasks, one queued (not counted as in progress), one done; one unread notice.
        JsonArray t = Shell.emptied("tasks");
        for (int i = 1; i <= 4; i++) {
            // createdAt grows with i, so 任务4 is the newest running task and comes first in
            // pendingList.
            t.add(Shell.rec("id", 9000 + i, "title", "任务" + i, "status", "running", "createdAt", "2026-12-0" + i + "T10:00:00"));
        }
        t.add(Shell.rec("id", 9010, "status", "queued", "createdAt", "2026-12-09T10:00:00"));
        t.add(Shell.rec("id", 9011, "status", "success", "createdAt", "2026-12-09T10:00:00"));
        // A single unread notice is enough to light bellDot.
        Shell.emptied("notices").add(Shell.rec("id", 9100, "readFlag", false));
    }

    private String text(int box, int id) {
        // Box 0 searches the whole activity; any other box searches inside that card. This is
        // needed because the metric and stat cards reuse the ids metricValue, metricLabel and
        // statValue.
        View v = box == 0 ? a.findViewById(id) : a.findViewById(box).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private int vis(int id) { return a.findViewById(id).getVisibility(); }

    @Test
    public void showsEverySection() {
        a = Shell.start("13800000001");
        assertEquals(View.GONE, vis(R.id.homeSkeleton));
        assertEquals(View.VISIBLE, vis(R.id.homeContent));
        // The greeting is split at the full-width comma, and its second part is the user's name.
        assertEquals("张小满", text(0, R.id.tvGreeting).split("，")[1]);
        assertEquals("张", text(0, R.id.avatarInitial));
        assertEquals(Fmt.compact(12680), text(0, R.id.tvCreditTotal));
        // The yuan figure is credits divided by 10: 12680 / 10 = 1268.00.
        assertEquals("≈ ¥1268.00", text(0, R.id.tvCreditYuan));
        assertEquals("专业版·年度", text(0, R.id.tvPlanLabel));
        // today: 12 published, 15230 read, 420 likes + 86 comments, 5 leads
        assertEquals("12", text(R.id.metricPublish, R.id.metricValue));
        assertEquals(Fmt.compact(15230), text(R.id.metricRead, R.id.metricValue));
        assertEquals("506", text(R.id.metricInteract, R.id.metricValue));
        assertEquals("5", text(R.id.metricLead, R.id.metricValue));
        assertEquals("线索", text(R.id.metricLead, R.id.metricLabel));
        assertEquals(View.VISIBLE, vis(R.id.trendChart));
        // newest three in progress, newest first
        LinearLayout rows = a.findViewById(R.id.pendingList);
        // Four tasks are running, but the list shows three rows, newest first.
        assertEquals(3, rows.getChildCount());
        assertEquals("任务4", Shell.text(rows.getChildAt(0), R.id.taskTitle));
        assertEquals("3 项进行中", text(0, R.id.tvPendingCount));
        // five accounts: three can publish, one has dropped its login
        assertEquals("5", text(R.id.acctBound, R.id.statValue));
        assertEquals("3", text(R.id.acctReady, R.id.statValue));
        assertEquals("1", text(R.id.acctOffline, R.id.statValue));
        assertEquals("有 1 个账号需要重新登录 ›", text(0, R.id.tvOfflineTip));
        assertEquals(View.VISIBLE, vis(R.id.bellDot));
    }

    @Test
    public void failedSectionReloadsAloneOnTap() {
        // Only the daily stats request fails, so the stats grid is hidden while the credits card
        // still shows.
        TestServer.server().store().list("failing").add("/stats/daily");
        a = Shell.start("13800000001");
        assertEquals(View.GONE, vis(R.id.statsGrid));
        assertEquals("加载失败，点击重试", text(0, R.id.tvStatsError));
        assertEquals(View.VISIBLE, vis(R.id.creditBody));

        Shell.emptied("failing");
        // A probe: if the retry reloaded credits too, tvCreditTotal would read 50 instead of
        // 12680.
        TestServer.server().store().byId("credits", 1201).addProperty("total", 50);
        a.findViewById(R.id.tvStatsError).performClick();
        TestServer.settle();
        assertEquals(View.VISIBLE, vis(R.id.statsGrid));
        assertEquals(View.GONE, vis(R.id.tvStatsError));
        assertEquals("12", text(R.id.metricPublish, R.id.metricValue));
        // the credits card was not asked again
        assertEquals(Fmt.compact(12680), text(0, R.id.tvCreditTotal));
    }

    @Test
    public void pullToRefreshReloads() {
        a = Shell.start("13800000001");
        TestServer.server().store().byId("credits", 1201).addProperty("total", 50);
        Shell.emptied("notices");
        Shell.pull(a.findViewById(R.id.swipeHome));
        // After the pull the new total of 50 and the emptied notices both show, and the refreshing
        // spinner has stopped.
        assertEquals("50", text(0, R.id.tvCreditTotal));
        assertEquals(View.GONE, vis(R.id.bellDot));
        assertEquals(false, ((SwipeRefreshLayout) a.findViewById(R.id.swipeHome)).isRefreshing());
    }

    @Test
    public void quickEntriesOpenTabsAndPages() {
        a = Shell.start("13800000001");
        int[] tiles = {R.id.quickPublish, R.id.quickAccounts, R.id.quickData, R.id.quickMsg};
        Class<?>[] pages = {TaskFragment.class, AccountFragment.class, DataFragment.class, MsgFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            // Each tile leaves the home tab, so the home tab is selected again before the next
            // tile is tapped.
            a.findViewById(R.id.nav_home).performClick();
            a.findViewById(tiles[i]).performClick();
            TestServer.settle();
            assertEquals(pages[i], Shell.shown(a).getClass());
        }
        // After the last tile the bottom navigation sits on the message item, so that entry
        // switches tab rather than opening a page on top.
        assertEquals(R.id.nav_msg, ((BottomNavigationView) a.findViewById(R.id.nav)).getSelectedItemId());
        assertEquals("消息通知", text(R.id.quickMsg, R.id.quickLabel));
    }

    @Test
    public void webLinksOpenTheirPages() {
        a = Shell.start("13800000001");
        int[] ids = {R.id.bellBox, R.id.btnCreditDetail, R.id.btnPlanUpgrade, R.id.btnDailyReport,
                R.id.btnAccounts, R.id.pendingCard, R.id.tvOfflineTip};
        // The accounts button and the offline tip both lead to the same accounts path.
        String[] paths = {"/notifications", "/credits", "/plans", "/daily-report", "/accounts", "/my-tasks", "/accounts"};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals("https://web.example" + paths[i], Shell.opened(a));
        }
        ((LinearLayout) a.findViewById(R.id.pendingList)).getChildAt(0).performClick();
        assertEquals("https://web.example/my-tasks", Shell.opened(a));
    }
}
