/*
 * The 任务 tab (TaskFragment) from MainActivity against the stand-in: chips, paging, pull to
 * refresh, the error and empty boxes, the detail sheet with its open and retry buttons.
 * Seed: user 1 has 45 tasks (ids 3001–3045, newest first; 6 failed, 19 success), user 4 has none.
 */
package com.calsavex.app.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskTabTest {

    /**
     * Both fields are set by open, which each test calls with the phone to log in as, so a test
     * can pick another user or change the store first.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestServer.reset();
    }

    /** Logs in, starts MainActivity and taps the 任务 item. */
    private void open(String phone) {
        activity = Shell.start(phone);
        // Settle and then layout run so that the first page has arrived and is bound before list
        // is used.
        activity.findViewById(R.id.nav_task).performClick();
        TestServer.settle();
        list = activity.findViewById(R.id.taskList);
        Shell.layout(activity);
    }

    private int rows() { return list.getAdapter().getItemCount(); }

    /**
     * Matches chips by their visible label and clicks each match. Settle and layout run once after
     * the loop, so the reloaded rows are bound.
     */
    private void tapChip(String label) {
        LinearLayout chips = activity.findViewById(R.id.taskChipRow);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = (TextView) chips.getChildAt(i);
            if (label.contentEquals(chip.getText())) chip.performClick();
        }
        TestServer.settle();
        Shell.layout(activity);
    }

    private JsonObject task(long id) {
        return TestServer.server().store().byId("tasks", id);
    }

    @Test
    public void statusChipFiltersTheList() {
        open("13800000001");
        // The first page holds 20 of the 45 tasks.
        assertEquals(20, rows());
        // 待处理 sends three statuses in one value: the seed has 3 scheduled and 2 pending_review.
        tapChip("待处理");
        assertEquals(5, rows());
        for (int i = 0; i < rows(); i++) {
            String label = Shell.text(Shell.row(list, i), R.id.tvTaskStatus);
            assertTrue(label, label.equals("已排期") || label.equals("审核中"));
        }
        // The selected chip is found by its tag, the comma-joined status value that the chip
        // sends.
        assertTrue(activity.findViewById(R.id.taskChipRow)
                .findViewWithTag("scheduled,pending_review,confirmed").isSelected());
    }

    @Test
    public void scrollingDownLoadsTheNextPageUntilTheLast() {
        // Pages of 20 over 45 tasks load 20, then 40, then the last 5 for 45. Row 44 is the
        // oldest, 3001. Layout between scrolls binds the new rows so the next scroll can move.
        open("13800000001");
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(40, rows());
        Shell.layout(activity);
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(45, rows());
        assertEquals("中小企业如何用数字化工具降本增效", Shell.text(Shell.row(list, 44), R.id.tvTaskTitle));
    }

    @Test
    public void pullingDownReloadsWhatTheServerNowHas() {
        open("13800000001");
        // Row 0 is the newest task 3045. The status changed in the store shows only after a
        // reload.
        assertEquals("进行中", Shell.text(Shell.row(list, 0), R.id.tvTaskStatus));
        task(3045).addProperty("status", "success");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.taskSwipe);
        long t = SystemClock.uptimeMillis();
        // Drags from y=10 to y=1200 in 60 px steps, 20 moves in all, then releases, a pull long
        // enough for the layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener from the spinner view's onAnimationEnd, which Robolectric's
        // view animations never call: run the listener as that end would.
        Shell.pull(swipe);
        // When the reload finishes the spinner stops, and after layout row 0 shows 3045 as 已发布.
        assertFalse(swipe.isRefreshing());
        Shell.layout(activity);
        assertEquals("已发布", Shell.text(Shell.row(list, 0), R.id.tvTaskStatus));
    }

    @Test
    public void loadErrorShowsTheErrorBoxAndRetryReloads() {
        // A record Gson cannot read (readCount is an Integer) makes the page fail to parse.
        task(3045).addProperty("readCount", "很多");
        open("13800000001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.taskError).getVisibility());
        assertEquals("数据解析失败，请稍后重试", Shell.text(activity.findViewById(R.id.taskError), R.id.taskErrorText));
        // Restoring an integer readCount lets the retry's load parse, so the box hides and 20 rows
        // show.
        task(3045).addProperty("readCount", 8);
        activity.findViewById(R.id.taskRetry).performClick();
        TestServer.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.taskError).getVisibility());
        assertEquals(20, rows());
    }

    @Test
    public void emptyStateTextFollowsTheFilter() {
        // User 4 has no tasks, so the empty box shows. Its title tells having no tasks at all
        // apart from having none in the picked status.
        open("13800000004");
        View empty = activity.findViewById(R.id.taskEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("还没有任务", Shell.text(empty, R.id.taskEmptyTitle));
        tapChip("已完成");
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("暂无该状态的任务", Shell.text(empty, R.id.taskEmptyTitle));
    }

    /**
     * Taps the row, asserts that a dialog is showing, and returns the root of its view tree,
     * reached through the title view.
     */
    private View openSheet(int position) {
        Shell.row(list, position).performClick();
        TestServer.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d.findViewById(R.id.sheetTaskTitle).getRootView();
    }

    @Test
    public void detailSheetShowsTheTask() {
        open("13800000001");
        tapChip("失败");
        // Newest failed task: 3036, 网易号 account 星桥观察.
        View sheet = openSheet(0);
        // A failed task shows a reason row labelled 失败原因, hides the read-count row and the open
        // button, and offers retry.
        assertEquals("冬季促销活动说明", Shell.text(sheet, R.id.sheetTaskTitle));
        assertEquals("失败", Shell.text(sheet, R.id.sheetTaskStatus));
        assertEquals("星桥观察", Shell.text(sheet, R.id.sheetTaskAccount));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.sheetTaskReasonRow).getVisibility());
        assertEquals("失败原因", Shell.text(sheet, R.id.sheetTaskReasonLabel));
        assertEquals(View.GONE, sheet.findViewById(R.id.sheetTaskReadRow).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.btnTaskOpen).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnTaskRetry).getVisibility());
    }

    @Test
    public void retryResubmitsAFailedTaskAndReloads() {
        open("13800000001");
        tapChip("失败");
        View sheet = openSheet(0);
        // Retry sets 3036 to pending, closes the sheet and reloads under 失败, which then has 6 − 1
        // = 5 rows. Under 全部 the retried task is searched for in the first 20 rows and must read
        // 排队中 there; if its title is absent the test fails.
        sheet.findViewById(R.id.btnTaskRetry).performClick();
        TestServer.settle();
        assertEquals("已重新提交", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("pending", task(3036).get("status").getAsString());
        assertEquals(5, rows());
        tapChip("全部");
        for (int i = 0; i < 20; i++) {
            if ("冬季促销活动说明".equals(Shell.text(Shell.row(list, i), R.id.tvTaskTitle))) {
                assertEquals("排队中", Shell.text(Shell.row(list, i), R.id.tvTaskStatus));
                return;
            }
        }
        throw new AssertionError("retried task not on page 1");
    }

    @Test
    public void openButtonViewsThePublishedLink() {
        open("13800000001");
        // Row 0 under 已完成 is 3035, the newest success, so open shows and retry hides. The tap
        // starts ACTION_VIEW with that task's remoteUrl as data.
        tapChip("已完成");
        View sheet = openSheet(0);
        View open = sheet.findViewById(R.id.btnTaskOpen);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.btnTaskRetry).getVisibility());
        open.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(task(3035).get("remoteUrl").getAsString(), started.getDataString());
    }
}
