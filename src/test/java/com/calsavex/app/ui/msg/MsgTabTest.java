/*
 * The 消息 tab (MsgFragment) from MainActivity against the stand-in: category chips, paging,
 * reading one message (sheet, dot, badge), its detail link, and 全部已读.
 * Seed: user 1 has 48 notices (ids 4001–4048, newest first), 14 unread, 9 in 数据; the newest,
 * 4048 "文章生成完成", is unread and links to content 2104.
 */
package com.calsavex.app.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.calsavex.app.ui.WebActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgTabTest {

    /**
     * Set in setUp, which runs before each test, so every test starts on the 消息 tab with the first
     * page already bound.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Reset runs before Shell.start, so the session's first loads read the server in the state
        // reset leaves it.
        TestServer.reset();
        activity = Shell.start("13800000001");
        // The tab is reached by tapping its bottom-navigation item. Settle and layout follow so
        // the first page is bound before Shell.row looks rows up.
        activity.findViewById(R.id.nav_msg).performClick();
        TestServer.settle();
        list = activity.findViewById(R.id.msgList);
        Shell.layout(activity);
    }

    /**
     * Counts what the adapter holds rather than what is on screen, so paging checks also see rows
     * that have been scrolled away.
     */
    private int rows() { return list.getAdapter().getItemCount(); }

    /**
     * Reads the unread count from the 消息 item's badge and returns 0 when no badge is attached,
     * since getBadge returns null then.
     */
    private int badge() {
        BottomNavigationView nav = activity.findViewById(R.id.nav);
        return nav.getBadge(R.id.nav_msg) == null ? 0 : nav.getBadge(R.id.nav_msg).getNumber();
    }

    /**
     * Reads readFlag straight from the server store, so the check is on what the app sent rather
     * than on what it shows.
     */
    private boolean read(long id) {
        return TestServer.server().store().byId("notices", id).get("readFlag").getAsBoolean();
    }

    @Test
    public void categoryChipFiltersTheList() {
        // One page holds 20 of the 48 notices. Chip index 4 is the 数据 chip, and its text is
        // checked before the tap.
        assertEquals(20, rows());
        LinearLayout chips = activity.findViewById(R.id.msgChipRow);
        TextView data = (TextView) chips.getChildAt(4);
        assertEquals("数据", data.getText().toString());
        data.performClick();
        TestServer.settle();
        Shell.layout(activity);
        // Selection moves to the tapped chip and off chip 0. All 9 数据 notices fit on one page, and
        // each title must be one of the two 数据 titles.
        assertTrue(data.isSelected());
        assertFalse(chips.getChildAt(0).isSelected());
        assertEquals(9, rows());
        for (int i = 0; i < rows(); i++) {
            String title = Shell.text(Shell.row(list, i), R.id.msgTitle);
            assertTrue(title, title.equals("数据日报已生成") || title.equals("本周数据周报"));
        }
    }

    @Test
    public void scrollingDownLoadsTheNextPageUntilTheLast() {
        // A 100000 px scroll reaches the list end from any position, and each time the end is
        // reached 20 more rows load: 20, then 40, then 48, the last page holding the remaining 8.
        // A third scroll finds no more and the count stays 48. Layout between scrolls binds the
        // new rows so the next scroll can move.
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(40, rows());
        Shell.layout(activity);
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(48, rows());
        Shell.layout(activity);
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(48, rows());
    }

    @Test
    public void tappingAnUnreadMessageOpensItMarksItReadAndLowersTheBadge() {
        // Row 0 is the unread 4048, so its dot shows and the badge starts at 14. Opening it marks
        // it read on the server, the badge drops to 14 − 1 = 13, and after relayout the dot is
        // INVISIBLE rather than GONE.
        assertEquals(14, badge());
        View first = Shell.row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.msgDot).getVisibility());
        first.performClick();
        TestServer.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("文章生成完成", Shell.text(sheet, R.id.msgSheetTitle));
        assertTrue(Shell.text(sheet, R.id.msgSheetCategory).startsWith("内容"));
        assertTrue(read(4048));
        assertEquals(13, badge());
        Shell.layout(activity);
        assertEquals(View.INVISIBLE, Shell.row(list, 0).findViewById(R.id.msgDot).getVisibility());
    }

    @Test
    public void detailButtonOpensTheLinkedPage() {
        // The detail button shows because 4048 links to content 2104. Its tap starts WebActivity
        // with a url built from that id and closes the sheet.
        Shell.row(list, 0).performClick();
        TestServer.settle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View detail = sheet.findViewById(R.id.btnMsgDetail);
        assertEquals(View.VISIBLE, detail.getVisibility());
        detail.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://web.example/content?id=2104", started.getStringExtra("url"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readAllAfterConfirmationMarksEverythingRead() {
        // Read-all asks for confirmation first, and only the positive button marks the notices
        // read. The badge is then removed rather than set to 0, and the list keeps its first page
        // of 20 with row 0 undotted.
        activity.findViewById(R.id.msgReadAll).performClick();
        TestServer.settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.settle();
        assertEquals("已全部标记为已读", ShadowToast.getTextOfLatestToast());
        // Records of other users are skipped, because read-all is checked only for the logged-in
        // user 1.
        for (JsonElement n : TestServer.server().store().list("notices")) {
            if (n.getAsJsonObject().get("userId").getAsLong() == 1) {
                assertTrue(n.getAsJsonObject().get("readFlag").getAsBoolean());
            }
        }
        assertNull(((BottomNavigationView) activity.findViewById(R.id.nav)).getBadge(R.id.nav_msg));
        Shell.layout(activity);
        assertEquals(20, rows());
        assertEquals(View.INVISIBLE, Shell.row(list, 0).findViewById(R.id.msgDot).getVisibility());
    }
}
