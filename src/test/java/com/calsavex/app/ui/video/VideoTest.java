/*
 * Robolectric tests of the video page: each starts from a freshly reset test server, logs in with
 * a phone number, opens VideoFragment through Shell, then drives chips, scrolling, pull-to-refresh
 * and dialogs. Assertions check both what the page renders and the JSON records the server now
 * holds, so they catch a UI that only looks updated. Actions that need a server answer before the
 * next check are followed by TestServer.settle().
 */
package com.calsavex.app.ui.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.calsavex.app.ui.WebActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The video page (VideoFragment), opened through MainActivity.openPage against the stand-in.
 * User 1 has 24 videos; newest first they start 新品发布会预告 (pending_preview), 618 活动短视频
 * (draft), 创始人访谈 (pending_manual), ..., 客户案例：智慧园区 (failed).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private MainActivity act;
    private View page;

    @Before
    public void setUp() {
        // Tests change stored records (statuses, titles, a new video), so the reset keeps one
        // test's edits from reaching the next.
        TestServer.reset();
        act = Shell.start("13800000001");
    }

    private void open() {
        // Called inside each test rather than in setUp, so a test can change the store first and
        // have the first load see it, as the failed-load test does.
        page = Shell.open(act, new VideoFragment());
    }

    private RecyclerView list() { return page.findViewById(R.id.videoList); }

    private int count() { return list().getAdapter().getItemCount(); }

    /**
     * pos is the adapter position of the row; id names the TextView read inside that row.
     */
    private String rowText(int pos, int id) { return Shell.text(Shell.row(list(), pos), id); }

    private void chip(int index) {
        ((LinearLayout) page.findViewById(R.id.videoChipRow)).getChildAt(index).performClick();
    }

    /** Taps that row and returns its detail sheet once /video/{id} has answered. */
    private Dialog detail(int pos) {
        Shell.row(list(), pos).performClick();
        // The sheet appears only after /video/{id} answers, so getLatestDialog() would otherwise
        // return no sheet or an older one.
        TestServer.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the live stored record, so editing it changes what the server answers next.
     */
    private static JsonObject video(long id) { return TestServer.server().store().byId("videos", id); }

    @Test
    public void statusChipsFilterTheList() {
        open();
        // Only the first page of 20 is loaded out of the 24 videos.
        assertEquals(20, count());
        assertEquals("新品发布会预告", rowText(0, R.id.videoItemTitle));
        chip(2);
        assertEquals(2, count());
        assertEquals("创始人访谈", rowText(1, R.id.videoItemTitle));
        chip(1);
        assertEquals(4, count());
        chip(4);
        assertEquals(1, count());
        assertEquals("失败", rowText(0, R.id.videoItemStatus));
        chip(3);
        // The four chip counts, 2 + 4 + 1 + 17, add up to the 24 videos.
        assertEquals(17, count());
    }

    @Test
    public void scrollingDownShowsTheNextPage() {
        open();
        RecyclerView rv = list();
        // The RecyclerView needs a laid-out size before scrollBy can move it and reach the end.
        Shell.layout(act);
        assertEquals(20, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 100_000);
        // Scrolling to the end loaded the remaining 4 videos, so 20 becomes 24.
        assertEquals(24, rv.getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshReloads() {
        open();
        // The record is changed after the first load, so only the pull's reload can show the new
        // status on row 0, video 764.
        video(764).addProperty("status", "published");
        Shell.pull(page.findViewById(R.id.videoSwipe));
        assertEquals("已发布", rowText(0, R.id.videoItemStatus));
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoads() {
        JsonArray videos = TestServer.server().store().list("videos");
        JsonObject bad = new JsonObject();
        bad.addProperty("id", 999);
        bad.addProperty("userId", 1);
        bad.addProperty("durationSec", 2.5);
        // Added before the first load so that parsing the list fails and the error view shows.
        videos.add(bad);
        open();
        assertEquals(View.VISIBLE, page.findViewById(R.id.videoError).getVisibility());
        assertEquals("数据解析失败，请稍后重试", Shell.text(page, R.id.videoErrorText));

        // With the record gone, the retry's reload parses and fills the first page again.
        videos.remove(bad);
        page.findViewById(R.id.videoRetry).performClick();
        TestServer.settle();
        assertEquals(View.GONE, page.findViewById(R.id.videoError).getVisibility());
        assertEquals(20, count());
    }

    @Test
    public void detailSheetShowsTheServersRecordAndPreviews() {
        open();
        // The title is changed after the list loaded, so the sheet showing it proves the sheet
        // uses the /video/{id} answer, not the row's data.
        video(764).addProperty("title", "新品发布会预告（终版）");
        Dialog d = detail(0);
        assertEquals("新品发布会预告（终版）", Shell.text(d, R.id.videoSheetTitle));
        assertEquals("待确认", Shell.text(d, R.id.videoSheetStatus));
        assertEquals("30 秒", Shell.text(d, R.id.videoSheetDuration));
        assertEquals("消耗 20 轻币", Shell.text(d, R.id.videoSheetCredits));
        assertEquals(View.VISIBLE, d.findViewById(R.id.videoSheetConfirm).getVisibility());

        Shell.tap(d, R.id.videoSheetPreview);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://media-host.example/v/764.mp4", started.getStringExtra("url"));
    }

    @Test
    public void confirmPublishesAVideoAwaitingPreview() {
        open();
        Shell.tap(detail(0), R.id.videoSheetConfirm);
        assertEquals("已确认发布", ShadowToast.getTextOfLatestToast());
        // The store and the visible row must both change, or the list was not refreshed after
        // confirming.
        assertEquals("published", video(764).get("status").getAsString());
        assertEquals("已发布", rowText(0, R.id.videoItemStatus));
    }

    @Test
    public void startDraftAndRegenerateFailed() {
        open();
        // With this chip the first row is video 763, the draft, whose button reads 开始制作.
        chip(1);
        Dialog d = detail(0);
        assertEquals("开始制作", Shell.text(d, R.id.videoSheetRegen));
        Shell.tap(d, R.id.videoSheetRegen);
        assertEquals("已发起生成，预计 30~90 秒", ShadowToast.getTextOfLatestToast());
        assertEquals("scripting", video(763).get("status").getAsString());

        chip(4);
        d = detail(0);
        assertEquals("重新生成", Shell.text(d, R.id.videoSheetRegen));
        Shell.tap(d, R.id.videoSheetRegen);
        assertEquals("scripting", video(758).get("status").getAsString());
        // Video 758 is no longer failed after regenerating, so the failed filter empties and shows
        // the empty title.
        assertEquals(0, count());
        assertEquals("暂无该状态的视频", Shell.text(page, R.id.videoEmptyTitle));
    }

    @Test
    public void createRefusesAnEmptyTitleThenMakesTheVideo() {
        open();
        page.findViewById(R.id.videoCreate).performClick();
        TestServer.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        Shell.tap(d, R.id.videoCreateSubmit);
        assertEquals("请先填写视频标题", Shell.text(d, R.id.videoCreateError));
        // Still 25 stored records, so the empty title was refused without creating a video.
        assertEquals(25, TestServer.server().store().list("videos").size());

        ((EditText) d.findViewById(R.id.videoCreateTitle)).setText("门店开业");
        ((EditText) d.findViewById(R.id.videoCreateTopic)).setText("开业酬宾");
        ((LinearLayout) d.findViewById(R.id.videoCreateStyleRow)).getChildAt(2).performClick();
        ((LinearLayout) d.findViewById(R.id.videoCreateDurationRow)).getChildAt(2).performClick();
        ((LinearLayout) d.findViewById(R.id.videoCreateAspectRow)).getChildAt(1).performClick();
        // Style child 2, duration child 2 and aspect child 1 must give tech, 45 and 16:9 in the
        // assertion below.
        Shell.tap(d, R.id.videoCreateSubmit);
        assertEquals("已开始制作，预计 30~90 秒", ShadowToast.getTextOfLatestToast());
        assertEquals("门店开业", rowText(0, R.id.videoItemTitle));
        assertEquals("脚本生成中", rowText(0, R.id.videoItemStatus));

        JsonArray all = TestServer.server().store().list("videos");
        // The new video is appended to the end of the store's list, so the last element is the one
        // just made.
        JsonObject made = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("开业酬宾|tech|45|16:9|scripting", made.get("topic").getAsString() + "|"
                + made.get("style").getAsString() + "|" + made.get("durationSec").getAsInt() + "|"
                + made.get("aspect").getAsString() + "|" + made.get("status").getAsString());
    }
}
