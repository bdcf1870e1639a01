/*
 * Checks the data report page's two tabs against figures seeded for user 1 in TestServer. The
 * daily tab shows metrics, seven trend bars and one row per platform; the GEO tab shows rates plus
 * keyword, citation, landscape and sentiment lists. setUp resets the server and starts
 * MainActivity signed in. Tests then reach the page through the mine row, the home quick entry, or
 * openPage with DataFragment.geo(), and they settle after every tap so loaded data is bound before
 * views are read. Server behaviour is changed by editing the store first, for example by listing a
 * path under failing so that request fails, or by emptying geo.
 */
package com.calsavex.app.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 数据报告 (DataFragment) against the stand-in, opened from 我的's row or 首页's quick entry. User 1
 * has today's figures with four posts on three platforms, seven days of trend, and GEO samples
 * (ten answers, two of them older than 30 days) for four keywords.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestServer.reset();
        main = Shell.start("13800000001");
    }

    private void openFromMine() {
        main.findViewById(R.id.nav_mine).performClick();
        TestServer.settle();
        main.findViewById(R.id.rowReport).performClick();
        // A settle after each step is needed: the mine page must exist before its row can be
        // clicked, and the report must load before any test reads it.
        TestServer.settle();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        TestServer.settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads a view inside one child row of a card's list, since rows reuse the same ids.
     */
    private String text(ViewGroup list, int row, int id) {
        return Shell.text(list.getChildAt(row), id);
    }

    private ViewGroup group(int id) {
        return main.findViewById(id);
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void dailyTabShowsTodaysFigures() {
        openFromMine();
        assertTrue(main.findViewById(R.id.dataTabDaily).isSelected());
        assertTrue(shown(R.id.dataDailyScroll));
        assertEquals("12", text(R.id.dataMetricPublish));
        // 15230 reads is shown in compact form as 1.5万.
        assertEquals("1.5万", text(R.id.dataMetricRead));
        assertEquals("506", text(R.id.dataMetricInteract));   // likes 420 + comments 86
        assertEquals("5", text(R.id.dataMetricLead));
    }

    @Test
    public void trendCardDrawsSevenDays() {
        tap(R.id.quickData);
        ViewGroup bars = group(R.id.dataTrendBars);
        assertTrue(shown(R.id.dataTrendBars));
        assertEquals(7, bars.getChildCount());
        ViewGroup today = (ViewGroup) bars.getChildAt(6);
        // The last of the seven bars is today. Its second child holds the label, checked against
        // LocalDate.toString() without its first five characters, so a yyyy-MM-dd date becomes
        // MM-dd.
        assertEquals(java.time.LocalDate.now().toString().substring(5), ((TextView) today.getChildAt(1)).getText().toString());
    }

    @Test
    public void platformCardSumsPostsPerPlatform() {
        openFromMine();
        ViewGroup rows = group(R.id.dataPlatformList);
        // Four posts spread over three platforms give three rows; the first row covers two posts.
        assertEquals(3, rows.getChildCount());
        assertEquals("知乎 · 2 篇", text(rows, 0, R.id.dataKvLabel));
        assertEquals("阅读 1.1万 · 赞 320 · 评 63", text(rows, 0, R.id.dataKvValue));
    }

    @Test
    public void failingCardRetriesAlone() {
        JsonArray failing = new JsonArray();
        failing.add("/stats/trend");
        // Listing the trend path under failing makes only that request fail, so its card shows an
        // error while the daily metrics still load.
        TestServer.server().store().root().add("failing", failing);
        openFromMine();
        assertTrue(shown(R.id.dataTrendError));
        assertEquals("12", text(R.id.dataMetricPublish));

        // Fixed on the server, and today's figures changed: only the trend is asked again.
        failing.remove(0);
        // A probe: if the retry also asked for today's figures again, dataMetricPublish would read
        // 99 rather than 12.
        TestServer.server().store().byId("stats", 1401).addProperty("publishSuccess", 99);
        tap(R.id.dataTrendError);
        assertEquals(7, group(R.id.dataTrendBars).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.dataTrendError).getVisibility());
        assertEquals("12", text(R.id.dataMetricPublish));
    }

    @Test
    public void geoTabShowsReportKeywordsCitationsLandscapeSentiment() {
        openFromMine();
        tap(R.id.dataTabGeo);
        assertTrue(shown(R.id.dataGeoScroll));
        assertEquals(View.GONE, main.findViewById(R.id.dataDailyScroll).getVisibility());
        assertEquals("70%", text(R.id.geoMetricMention));
        assertEquals("50%", text(R.id.geoMetricSite));
        assertEquals("40%", text(R.id.geoMetricFirst));
        assertEquals("50%", text(R.id.geoMetricSentiment));

        ViewGroup keywords = group(R.id.geoKeywordList);
        assertEquals(4, keywords.getChildCount());
        assertEquals("品牌词 · 权重 10", text(keywords, 0, R.id.geoKeywordMeta));
        assertEquals("100% · 3 次", text(keywords, 0, R.id.geoKeywordValue));
        // The fourth keyword was mentioned in 1 of its 3 answers: 1 / 3 is shown to one decimal as
        // 33.3%.
        assertEquals("33.3% · 3 次", text(keywords, 3, R.id.geoKeywordValue));

        // Only the last 30 days: old-forum.example is cited by older answers alone.
        ViewGroup sites = group(R.id.geoCitationList);
        assertEquals(3, sites.getChildCount());
        assertEquals("xingqiao.example", text(sites, 0, R.id.geoCitationName));
        assertEquals("3 篇文章 · 官网", text(sites, 0, R.id.geoCitationMeta));
        // The first site is cited 4 times, across 3 articles, and is labelled as the official
        // site.
        assertEquals("4 次", text(sites, 0, R.id.geoCitationValue));

        ViewGroup landscape = group(R.id.geoLandscapeList);
        assertEquals(3, landscape.getChildCount());
        assertEquals("本品牌", text(landscape, 0, R.id.dataKvLabel));
        // Row 0 of the landscape is always this brand; competitors follow, the first at 60%.
        assertEquals("蓝鲸CRM", text(landscape, 1, R.id.dataKvLabel));
        assertEquals("60%", text(landscape, 1, R.id.dataKvValue));

        assertEquals("正向 50%", text(R.id.geoSentPositive));
        // The sentiment is counted over 6 entries: positive 3 of 6 = 50%, negative 1 of 6 ≈ 16.7%.
        assertEquals("负向 16.7%", text(R.id.geoSentNegative));
        assertEquals("共 6 条", text(R.id.geoSentimentTotal));
    }

    @Test
    public void geoEntryOpensOnTheGeoTab() {
        // The page opens straight on the GEO tab with no tab tap, and its data is already loaded
        // after one settle.
        main.openPage(DataFragment.geo());
        TestServer.settle();
        assertTrue(main.findViewById(R.id.dataTabGeo).isSelected());
        assertTrue(shown(R.id.dataGeoScroll));
        assertEquals("70%", text(R.id.geoMetricMention));
        assertEquals(4, group(R.id.geoKeywordList).getChildCount());
    }

    @Test
    public void geoWithoutSamplesShowsEmptyStates() {
        // An empty geo array turns every rate into a dash and shows the empty state of all four
        // lists.
        TestServer.server().store().root().add("geo", new JsonArray());
        main.openPage(DataFragment.geo());
        TestServer.settle();
        assertEquals("—", text(R.id.geoMetricMention));
        assertEquals("—", text(R.id.geoMetricSentiment));
        assertTrue(shown(R.id.geoKeywordsEmpty));
        assertTrue(shown(R.id.geoCitationsEmpty));
        assertTrue(shown(R.id.geoLandscapeEmpty));
        assertTrue(shown(R.id.geoSentimentEmpty));
    }

    @Test
    public void monitorButtonOpensTheGeoWebPage() {
        openFromMine();
        tap(R.id.dataBtnReport);
        // The monitor button hands its web page over through the url extra of the next started
        // activity.
        assertEquals("https://app.example/geo-monitor",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }
}
