/*
 * 发布任务 (PublishFragment), opened through MainActivity.openPage, against the stand-in.
 * Seed: user 1 has 45 tasks (ids 3001–3045, newest first; 6 failed, the newest 3036; 3035 the
 * newest success, with a link), 23 contents (5001 and 5002 have 杭州 in the title) and 5 accounts:
 * 1101 知乎 and 1102 小红书 ready, online and verified; 1103 offline; 1104 bound; 1105 learning.
 */
package com.calsavex.app.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishFragmentTest {

    /**
     * setUp only resets the server, and every test calls open itself.
     */
    private MainActivity a;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestServer.reset();
    }

    private void open() {
        // The page is attached through Shell.open on the logged-in MainActivity rather than
        // through a navigation item. Layout then binds the first rows of publishList.
        a = Shell.start("13800000001");
        Shell.open(a, new PublishFragment());
        list = a.findViewById(R.id.publishList);
        Shell.layout(a);
    }

    /**
     * Chips are found by their tag, which is the status value such as "failed", not by their
     * label. Settle and layout follow so the filtered rows are bound before they are read.
     */
    private void tapChip(String value) {
        a.findViewById(R.id.publishChipRow).findViewWithTag(value).performClick();
        TestServer.settle();
        Shell.layout(a);
    }

    /**
     * Taps row i and returns the root of the newest dialog's view tree, reached through its title
     * view, so later lookups search the whole sheet.
     */
    private View sheet(int i) {
        Shell.row(list, i).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.publishDetailTitle).getRootView();
    }

    @Test
    public void statusChipFiltersAndScrollingLoadsTheNextPage() {
        // There are 45 tasks in pages of 20: the first page holds 20, and one scroll to the end
        // brings 40. The failed chip then replaces the list with the 6 failed tasks, each labelled
        // 失败.
        open();
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 100_000);
        TestServer.settle();
        assertEquals(40, list.getAdapter().getItemCount());
        tapChip("failed");
        assertEquals(6, list.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) assertEquals("失败", Shell.text(Shell.row(list, i), R.id.publishItemStatus));
        assertTrue(a.findViewById(R.id.publishChipRow).findViewWithTag("failed").isSelected());
    }

    @Test
    public void retryResubmitsAFailedTask() {
        open();
        tapChip("failed");
        // Row 0 under the failed chip is 3036. A failed task shows its reason row and a retry
        // button but no open button. Retry sets it to pending on the server, closes the sheet and
        // reloads the filtered list, which then holds 6 − 1 = 5.
        View s = sheet(0);
        assertEquals("冬季促销活动说明", Shell.text(s, R.id.publishDetailTitle));
        assertEquals("失败", Shell.text(s, R.id.publishDetailStatus));
        assertEquals(View.VISIBLE, s.findViewById(R.id.publishDetailReasonRow).getVisibility());
        assertEquals("失败原因", Shell.text(s, R.id.publishDetailReasonLabel));
        assertEquals(View.GONE, s.findViewById(R.id.publishDetailOpen).getVisibility());
        s.findViewById(R.id.publishDetailRetry).performClick();
        TestServer.settle();
        assertEquals("已重新提交", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("pending", TestServer.server().store().byId("tasks", 3036).get("status").getAsString());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void openLinkViewsThePublishedArticle() {
        open();
        tapChip("success");
        // Row 0 under the success chip is 3035. Success hides retry, and open starts an
        // ACTION_VIEW intent whose data is the task's remoteUrl, read back from the store.
        View s = sheet(0);
        assertEquals(View.GONE, s.findViewById(R.id.publishDetailRetry).getVisibility());
        s.findViewById(R.id.publishDetailOpen).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(TestServer.server().store().byId("tasks", 3035).get("remoteUrl").getAsString(),
                started.getDataString());
    }

    /**
     * Opens the new-task wizard from publishNew and returns it as the newest dialog. Settle runs
     * first because the wizard lists contents and accounts.
     */
    private Dialog wizard() {
        a.findViewById(R.id.publishNew).performClick();
        TestServer.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void submittingWithNothingPickedShowsTheError() {
        open();
        Dialog d = wizard();
        // With nothing picked, submit leaves the wizard open and only reveals the error text.
        d.findViewById(R.id.publishWizardSubmit).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.publishWizardError).getVisibility());
        assertEquals("请选择要发布的内容", Shell.text(d, R.id.publishWizardError));
        assertTrue(d.isShowing());
    }

    @Test
    public void wizardSchedulesTheSearchedContentOnThePickedAccount() {
        open();
        Dialog d = wizard();
        View root = d.getWindow().getDecorView();
        RecyclerView contents = d.findViewById(R.id.publishWizardContentList);
        RecyclerView accounts = d.findViewById(R.id.publishWizardAccountList);
        // Before any search the wizard lists all 23 contents and all 5 accounts. Searching 杭州
        // leaves the 2 whose titles hold it, and row 0 (5001) shows as selected after layout.
        assertEquals(23, contents.getAdapter().getItemCount());
        assertEquals(5, accounts.getAdapter().getItemCount());

        ((EditText) d.findViewById(R.id.publishWizardKeyword)).setText("杭州");
        d.findViewById(R.id.publishWizardSearch).performClick();
        TestServer.settle();
        assertEquals(2, contents.getAdapter().getItemCount());
        Shell.row(contents, 0).performClick();
        Shell.layout(root);
        assertTrue(Shell.row(contents, 0).isSelected());

        // Only ready, online, verified accounts can be ticked: the offline 1103 stays unticked.
        Shell.row(accounts, 2).performClick();
        // Row 2 is 1103, since the rows follow the order 1101 to 1105. Its checkbox is disabled,
        // so the tap leaves it unchecked, while rows 0 and 1 tick normally.
        CheckBox offline = Shell.row(accounts, 2).findViewById(R.id.publishAccountCheck);
        assertFalse(offline.isEnabled());
        assertFalse(offline.isChecked());
        Shell.row(accounts, 0).performClick();
        Shell.row(accounts, 1).performClick();
        assertTrue(((CheckBox) Shell.row(accounts, 0).findViewById(R.id.publishAccountCheck)).isChecked());

        // Turning timing on enables the time field, whose prefilled text is kept so it can be
        // compared with what was stored.
        d.findViewById(R.id.publishWizardTimedSwitch).performClick();
        String time = ((EditText) d.findViewById(R.id.publishWizardTime)).getText().toString();
        assertTrue(d.findViewById(R.id.publishWizardTime).isEnabled());
        d.findViewById(R.id.publishWizardSubmit).performClick();
        TestServer.settle();

        assertEquals("已提交发布", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // One task per picked account.
        JsonArray tasks = TestServer.server().store().list("tasks");
        // 45 seeded tasks + 2 new = 47. The new records sit at indexes 45 and 46, 1101 (星桥科技官方)
        // first and then 1102 (星桥小满), both for content 5001.
        assertEquals(47, tasks.size());
        for (int i = 0; i < 2; i++) {
            JsonObject t = tasks.get(45 + i).getAsJsonObject();
            assertEquals(i == 0 ? "星桥科技官方" : "星桥小满", t.get("accountName").getAsString());
            assertEquals(5001, t.get("contentId").getAsLong());
            assertEquals("scheduled", t.get("status").getAsString());
            // scheduledAt is the field's text with its space turned into 'T' and ":00" seconds
            // appended.
            assertEquals(time.replace(' ', 'T') + ":00", t.get("scheduledAt").getAsString());
        }
        // After submit the page's list shows the new task first, titled after content 5001 and
        // labelled 已排期.
        Shell.layout(a);
        assertEquals("杭州企业如何做好 GEO 优化", Shell.text(Shell.row(list, 0), R.id.publishItemTitle));
        assertEquals("已排期", Shell.text(Shell.row(list, 0), R.id.publishItemStatus));
    }
}
