/*
 * Drives the site page of a logged-in MainActivity against the test server: the list and its pull
 * to refresh, a load that fails to parse and its retry, the detail sheet's links and status
 * actions, and the create dialog with its region picker, directory check and template cards. setUp
 * resets the server and logs in the seeded user, and each test calls open itself to attach
 * SiteFragment, so a test can change the store before the page's first load. The find, pick and
 * site helpers reach into dialog view trees and the server store, so tests can tap by visible text
 * and check what the app sent.
 */
package com.calsavex.app.ui.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/** The site page (SiteFragment), opened through MainActivity.openPage against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    /**
     * page is the root view that Shell.open returns, and the list, the error box and the create
     * button are all looked up under it.
     */
    private MainActivity act;
    private View page;

    @Before
    public void setUp() {
        TestServer.reset();
        act = Shell.start("13800000001");
    }

    private void open() {
        page = Shell.open(act, new SiteFragment());
    }

    /**
     * Looked up on each call rather than cached, because open runs inside the test and the refresh
     * or create steps reload the same list.
     */
    private RecyclerView list() { return page.findViewById(R.id.siteList); }

    /**
     * Returns the text of view id inside the bound row at pos.
     */
    private String rowText(int pos, int id) { return Shell.text(Shell.row(list(), pos), id); }

    private void tapRow(int pos) {
        Shell.row(list(), pos).performClick();
        TestServer.settle();
    }

    /** The TextView showing exactly that text under root, or null. */
    private static TextView find(View root, String text) {
        // Searches depth-first in child order, so the first match wins. contentEquals compares the
        // TextView's CharSequence without needing a String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps that name in the region picker the last tap opened. */
    private static void pick(String name) {
        TextView row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        // The message names the missing text, so a failed pick reports which region was absent.
        assertNotNull(name, row);
        row.performClick();
        TestServer.settle();
    }

    /**
     * Returns the record as held in the server store, so edits to it show on the app's next load.
     */
    private static JsonObject site(long id) { return TestServer.server().store().byId("sites", id); }

    /** A site record whose visit count is not integral, which the app's Gson refuses. */
    private static JsonObject badSite() {
        // id and userId put the record among user 1's sites, so the page's own load reaches it.
        JsonObject o = new JsonObject();
        o.addProperty("id", 999);
        o.addProperty("userId", 1);
        o.addProperty("visitPv", 1.5);
        return o;
    }

    @Test
    public void listShowsMySitesNewestFirstAndRefreshes() {
        open();
        // User 1 has three sites, newest first. Row 0 is the draft 733 shown as 浙江/xq-cloud, and
        // row 2 is 731, whose meta joins template, PV and UV.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("浙江/xq-cloud", rowText(0, R.id.siteItemTitle));
        assertEquals("草稿", rowText(0, R.id.siteItemStatus));
        assertEquals("科技 SaaS · PV 1.3万 / UV 3021", rowText(2, R.id.siteItemMeta));

        // The status is changed only in the store, so row 2 reads 已下线 only after the pull reloads
        // the list.
        site(731).addProperty("status", "offline");
        Shell.pull(page.findViewById(R.id.siteSwipe));
        assertEquals("已下线", rowText(2, R.id.siteItemStatus));
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoads() {
        // One unreadable record fails the whole load and shows the error box with the parse
        // message. Removing that same object and tapping retry loads the 3 sites and hides the
        // box.
        JsonArray sites = TestServer.server().store().list("sites");
        JsonObject bad = badSite();
        sites.add(bad);
        open();
        assertEquals(View.VISIBLE, page.findViewById(R.id.siteError).getVisibility());
        assertEquals("数据解析失败，请稍后重试", Shell.text(page, R.id.siteErrorText));

        sites.remove(bad);
        page.findViewById(R.id.siteErrorRetry).performClick();
        TestServer.settle();
        assertEquals(View.GONE, page.findViewById(R.id.siteError).getVisibility());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void detailSheetOpensVisitPreviewAndEditPages() {
        open();
        // Row 2 is the online 731, so the sheet hides publish and shows offline. Address and
        // preview both open the site's own URL, while edit opens the editor with siteId=731.
        tapRow(2);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("浙江/杭州/xingqiao", Shell.text(d, R.id.siteSheetTitle));
        assertEquals("科技 SaaS", Shell.text(d, R.id.siteSheetTemplate));
        assertEquals("已上线", Shell.text(d, R.id.siteSheetStatus));
        assertEquals(View.GONE, d.findViewById(R.id.siteSheetPublish).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.siteSheetOffline).getVisibility());

        int[] ids = {R.id.siteSheetUrl, R.id.siteSheetPreview, R.id.siteSheetEdit};
        String[] urls = {"https://xingqiao.site.example/", "https://xingqiao.site.example/",
                "https://app.example/site-editor?siteId=731"};
        for (int i = 0; i < ids.length; i++) {
            // getNextStartedActivity takes each intent off Robolectric's queue, so each pass of
            // the loop checks the intent its own tap started.
            Shell.tap(d, ids[i]);
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(urls[i], started.getStringExtra("url"));
        }
    }

    @Test
    public void publishThenOfflineChangeTheStatus() {
        open();
        // Row 0 is the draft 733: publish makes it online both in the store and in the list. The
        // row stays first, so tapping row 0 again opens the same site, and offline then marks it
        // 已下线.
        tapRow(0);
        Shell.tap(ShadowDialog.getLatestDialog(), R.id.siteSheetPublish);
        assertEquals("已发布上线", ShadowToast.getTextOfLatestToast());
        assertEquals("已上线", rowText(0, R.id.siteItemStatus));
        assertEquals("online", site(733).get("status").getAsString());

        tapRow(0);
        Shell.tap(ShadowDialog.getLatestDialog(), R.id.siteSheetOffline);
        assertEquals("站点已下线", ShadowToast.getTextOfLatestToast());
        assertEquals("已下线", rowText(0, R.id.siteItemStatus));
    }

    @Test
    public void createSiteFromRegionDirectoryAndTemplate() {
        // The template row holds 4 cards. City is picked after province, and the hint shows the
        // joined region. xingqiao is taken, as 731 uses it under 浙江/杭州, while newco is free. Card
        // 3 selects on tap, and submit adds a site that leads the list of 4 with zero PV and UV.
        open();
        page.findViewById(R.id.siteCreate).performClick();
        TestServer.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        LinearLayout cards = d.findViewById(R.id.siteCreateTemplateRow);
        assertEquals(4, cards.getChildCount());

        Shell.tap(d, R.id.siteCreateProvince);
        pick("浙江");
        Shell.tap(d, R.id.siteCreateCity);
        pick("杭州");
        assertEquals("当前地区：浙江/杭州", Shell.text(d, R.id.siteCreateRegionHint));

        EditText dir = d.findViewById(R.id.siteCreateDir);
        dir.setText("xingqiao");
        Shell.tap(d, R.id.siteCreateCheckDir);
        assertEquals("该目录已被占用", Shell.text(d, R.id.siteCreateDirResult));
        dir.setText("newco");
        Shell.tap(d, R.id.siteCreateCheckDir);
        assertEquals("名称可用", Shell.text(d, R.id.siteCreateDirResult));

        cards.getChildAt(3).performClick();
        assertTrue(cards.getChildAt(3).isSelected());
        Shell.tap(d, R.id.siteCreateSubmit);
        assertEquals("网站已生成", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("浙江/杭州/newco", rowText(0, R.id.siteItemTitle));
        assertEquals("工厂制造 · PV 0 / UV 0", rowText(0, R.id.siteItemMeta));
    }

    @Test
    public void createSiteNamesEachMissingField() {
        open();
        page.findViewById(R.id.siteCreate).performClick();
        TestServer.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Submit checks region, then directory, then template, and names only the first one
        // missing, so each step fills exactly one field.
        Shell.tap(d, R.id.siteCreateSubmit);
        assertEquals("请先选择地区", Shell.text(d, R.id.siteCreateError));
        Shell.tap(d, R.id.siteCreateProvince);
        pick("北京");
        Shell.tap(d, R.id.siteCreateSubmit);
        assertEquals("请填写企业目录名", Shell.text(d, R.id.siteCreateError));
        ((EditText) d.findViewById(R.id.siteCreateDir)).setText("bj-office");
        Shell.tap(d, R.id.siteCreateSubmit);
        assertEquals("请选择一套模板", Shell.text(d, R.id.siteCreateError));
        // The store still holds its 4 site records, so none of the rejected submits created one.
        assertEquals(4, TestServer.server().store().list("sites").size());
    }

    @Test
    public void failedTemplatesRetryFromTheHint() {
        // An isRecommended of 0.5 cannot be read, so the template load fails: the hint shows the
        // parse message and no cards are added. Once the bad record is removed, tapping the hint
        // loads again and fills the 4 cards.
        JsonArray templates = TestServer.server().store().list("templates");
        JsonObject bad = new JsonObject();
        bad.addProperty("isRecommended", 0.5);
        templates.add(bad);
        open();
        page.findViewById(R.id.siteCreate).performClick();
        TestServer.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("数据解析失败，请稍后重试", Shell.text(d, R.id.siteCreateTemplateHint));
        assertEquals(0, ((LinearLayout) d.findViewById(R.id.siteCreateTemplateRow)).getChildCount());

        templates.remove(bad);
        Shell.tap(d, R.id.siteCreateTemplateHint);
        assertEquals(4, ((LinearLayout) d.findViewById(R.id.siteCreateTemplateRow)).getChildCount());
    }
}
