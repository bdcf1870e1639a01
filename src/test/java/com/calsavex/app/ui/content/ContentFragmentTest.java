/*
 * 我的内容 (ContentFragment), opened through MainActivity.openPage, against the stand-in.
 * Seed: user 1 has 23 contents (ids 5001–5023), newest first 5004 (pending), 5001 (draft, a near
 * copy of the published 5002), 5003 (confirmed), 5002, 5005 (rejected), 5006 (draft) …; 5 drafts.
 */
package com.calsavex.app.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test resets TestServer and calls open() itself. A test can therefore edit the seeded
 * contents first, and the first page load sees the change.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {

    private MainActivity a;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestServer.reset();
    }

    private void open() {
        a = Shell.start("13800000001");
        Shell.open(a, new ContentFragment());
        list = a.findViewById(R.id.contentList);
        // Laying out creates the RecyclerView's children, which Shell.row needs before rows can be
        // read or clicked.
        Shell.layout(a);
    }

    /**
     * Counts the items in the adapter, which covers every loaded item, not just the laid-out
     * children.
     */
    private int rows() { return list.getAdapter().getItemCount(); }

    /** Taps the row and returns the preview sheet once its detail (and duplicate check) arrived. */
    private View sheet(int i) {
        Shell.row(list, i).performClick();
        TestServer.settle();
        // Goes from the title view up to its root to hand back the whole sheet. If the newest
        // dialog has no contentSheetTitle, this throws.
        return ShadowDialog.getLatestDialog().findViewById(R.id.contentSheetTitle).getRootView();
    }

    @Test
    public void statusChipFiltersTheList() {
        open();
        // The first page holds 20 of the user's 23 items.
        assertEquals(20, rows());
        LinearLayout chips = a.findViewById(R.id.contentChipRow);
        // Chips are found by tag; the "" tag is the all-status chip, which must lose its selection
        // once draft is chosen.
        chips.findViewWithTag("draft").performClick();
        TestServer.settle();
        Shell.layout(a);
        assertEquals(5, rows());
        for (int i = 0; i < rows(); i++) assertEquals("草稿", Shell.text(Shell.row(list, i), R.id.contentItemStatus));
        assertTrue(chips.findViewWithTag("draft").isSelected());
        assertFalse(chips.findViewWithTag("").isSelected());
    }

    @Test
    public void scrollingToTheEndLoadsTheLastPage() {
        open();
        // Scrolling far beyond the end reaches the last row and loads the next page: 20 + 3 = 23.
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(23, rows());
    }

    @Test
    public void pullingDownShowsWhatTheServerNowHas() {
        open();
        TestServer.server().store().byId("contents", 5004).addProperty("title", "秋季新品发布会邀请函");
        Shell.pull(a.findViewById(R.id.contentSwipe));
        Shell.layout(a);
        // Row 0 is 5004, the newest item, so its edited title shows that the pull fetched the list
        // again.
        assertEquals("秋季新品发布会邀请函", Shell.text(Shell.row(list, 0), R.id.contentItemTitle));
    }

    @Test
    public void loadErrorShowsTheErrorBoxAndRetryReloads() {
        // aiGenerated is a Boolean: a number makes the page fail to parse.
        TestServer.server().store().byId("contents", 5004).addProperty("aiGenerated", 1);
        open();
        View error = a.findViewById(R.id.contentError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("数据解析失败，请稍后重试", Shell.text(error, R.id.contentErrorText));
        // Putting a Boolean back makes the same page parse, so the retry can succeed.
        TestServer.server().store().byId("contents", 5004).addProperty("aiGenerated", true);
        a.findViewById(R.id.contentErrorRetry).performClick();
        TestServer.settle();
        assertEquals(View.GONE, error.getVisibility());
        // The retry hides the error box and loads a full first page of 20 rows again.
        assertEquals(20, rows());
    }

    @Test
    public void previewOfADraftWarnsOfItsNearCopy() {
        open();
        // Row 1 is 5001, the draft that is a near copy of 5002.
        View s = sheet(1);
        assertEquals("杭州企业如何做好 GEO 优化", Shell.text(s, R.id.contentSheetTitle));
        assertTrue(Shell.text(s, R.id.contentSheetBody).startsWith("杭州的中小企业做 GEO 优化"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.contentSheetDup).getVisibility());
        String dup = Shell.text(s, R.id.contentSheetDup);
        // The pattern accepts any whole-number similarity, so the test does not depend on how the
        // score is worked out.
        assertTrue(dup, dup.matches("查重提示：《杭州企业 GEO 优化实战指南》相似度 \\d+%，发布可能被平台判定为重复内容"));
        // A published item is not checked.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.GONE, sheet(3).findViewById(R.id.contentSheetDup).getVisibility());
    }

    @Test
    public void deleteRemovesTheItem() {
        open();
        sheet(1).findViewById(R.id.contentSheetDelete).performClick();
        TestServer.settle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The record is gone from the server store, not only from the screen.
        assertNull(TestServer.server().store().byId("contents", 5001));
        Shell.layout(a);
        // With 5001 removed, row 1 now shows 5003, the item that used to be third.
        assertEquals("智能制造行业的内容营销三步法", Shell.text(Shell.row(list, 1), R.id.contentItemTitle));
    }

    @Test
    public void generateRefusesAnEmptyTopicThenAddsTheNewItem() {
        open();
        a.findViewById(R.id.contentCreate).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.contentCreateSubmit).performClick();
        TestServer.settle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.contentCreateError).getVisibility());
        assertEquals("请先填写内容主题", Shell.text(d, R.id.contentCreateError));
        JsonArray all = TestServer.server().store().list("contents");
        // The empty topic was refused before any request, so the store still holds 24 records.
        assertEquals(24, all.size());

        ((EditText) d.findViewById(R.id.contentTopic)).setText("  秋招雇主品牌怎么做 ");
        ((LinearLayout) d.findViewById(R.id.contentStyleRow)).getChildAt(2).performClick();
        d.findViewById(R.id.contentCreateSubmit).performClick();
        TestServer.settle();
        assertFalse(d.isShowing());
        assertEquals("已开始生成，稍后在此查看", ShadowToast.getTextOfLatestToast());
        // The same array object is read again after the submit, so index 24 is the record the
        // generate request appended; picking child 2 of the style row sent 案例故事.
        assertEquals("案例故事", all.get(24).getAsJsonObject().get("style").getAsString());
        Shell.layout(a);
        assertEquals("秋招雇主品牌怎么做", Shell.text(Shell.row(list, 0), R.id.contentItemTitle));
        // The new item sits at the top of the list, shown as being generated and marked as
        // AI-made.
        assertEquals("生成中", Shell.text(Shell.row(list, 0), R.id.contentItemStatus));
        assertEquals("AI", Shell.text(Shell.row(list, 0), R.id.contentItemAi));
    }

    @Test
    public void manualWriteAndPublishOpenTheirWebPages() {
        open();
        a.findViewById(R.id.contentCreate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentCreateManual).performClick();
        assertEquals("https://ai.content.example/content", Shell.opened(a));
        sheet(1).findViewById(R.id.contentSheetPublish).performClick();
        // Publishing from the sheet of row 1 passes content id 5001 to the web page.
        assertEquals("https://ai.content.example/publish?contentId=5001", Shell.opened(a));
    }
}
