/*
 * Shows a two-tab statistics screen: a daily tab with headline counts, a seven-day bar trend and
 * per-platform totals, and a GEO tab with mention and citation rates, keywords, cited sites,
 * competitor standing and sentiment. Each card runs its own request through get(), which drops any
 * reply that arrives after the view is gone, and switches among its loading, content, empty and
 * error views. Per-card in-flight flags stop a card from being requested twice at once. The
 * once-per-view flags dailyLoaded and geoLoaded make each tab load on first display. The keyword
 * list joins two replies, /geo/keywords and /geo/report, through the shared keywordItems and
 * keywordStats. onDestroyView resets all of this state so that a recreated view starts over.
 */
package com.calsavex.app.ui.data;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.model.DailyStats;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataFragment extends Fragment {
    /**
     * Gson type tokens passed to Api.get so each reply is parsed into the generic shape its
     * handler expects: a loose map, a list of trend points, or a list of GeoKeyword.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();
    private static final Type TREND_TYPE = new TypeToken<List<DailyStats.TrendPoint>>() { }.getType();
    private static final Type KEYWORD_TYPE = new TypeToken<List<GeoKeyword>>() { }.getType();

    private static final int TAB_DAILY = 0;
    private static final int TAB_GEO = 1;

    /**
     * Keyword rows from /geo/keywords, kept after rendering so a later /geo/report reply can
     * redraw them with rates attached.
     */
    private final List<GeoKeyword> keywordItems = new ArrayList<>();
    /**
     * Per-keyword mention stats from /geo/report, keyed by trimmed keyword text. They fill the
     * value column of keywordItems rows whichever of the two replies arrives first.
     */
    private final Map<String, KeywordStat> keywordStats = new HashMap<>();

    private TextView tabDaily;
    private TextView tabGeo;
    private NestedScrollView dailyScroll;
    private NestedScrollView geoScroll;
    /**
     * Once-per-view guards: loadDaily and loadGeo fire their requests only while these are false,
     * and onDestroyView sets them back to false.
     */
    private boolean dailyLoaded;
    private boolean geoLoaded;
    /**
     * In-flight guards, one per card. While a card's flag is true, retry taps and repeat calls for
     * that card return at once. Each ok and fail handler clears its own flag.
     */
    private boolean statsLoadingFlag;
    private boolean trendLoadingFlag;
    private boolean reportLoadingFlag;
    private boolean keywordsLoadingFlag;
    private boolean citationsLoadingFlag;
    private boolean landscapeLoadingFlag;
    private boolean sentimentLoadingFlag;

    private View statsLoading;
    private View statsContent;
    private TextView statsError;
    private TextView metricPublish;
    private TextView metricRead;
    private TextView metricInteract;
    private TextView metricLead;
    private LinearLayout trendBars;
    private View trendLoading;
    private View trendEmpty;
    private TextView trendError;
    private View platformCard;
    private View platformLoading;
    private TextView platformError;
    private LinearLayout platformList;

    private View reportLoading;
    private View reportContent;
    private TextView reportError;
    private TextView metricMention;
    private TextView metricSite;
    private TextView metricFirst;
    private TextView metricSentiment;
    private View keywordsLoading;
    private View keywordsEmpty;
    private TextView keywordsError;
    private LinearLayout keywordList;
    private View citationsLoading;
    private View citationsEmpty;
    private TextView citationsError;
    private LinearLayout citationList;
    private View landscapeLoading;
    private View landscapeEmpty;
    private TextView landscapeError;
    private LinearLayout landscapeList;
    private View sentimentLoading;
    private View sentimentContent;
    private View sentimentEmpty;
    private TextView sentimentError;
    private View sentPositiveBar;
    private View sentNeutralBar;
    private View sentNegativeBar;
    private TextView sentPositive;
    private TextView sentNeutral;
    private TextView sentNegative;
    private TextView sentimentTotal;

    /** 带 geo 参数创建，打开后直接切到 GEO 分区。 */
    public static DataFragment geo() {
        // The "geo" argument is read in onViewCreated to choose the starting tab.
        DataFragment f = new DataFragment();
        Bundle b = new Bundle();
        b.putBoolean("geo", true);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Every card keeps separate loading, content or list, empty and error views. The load
        // methods and reply handlers toggle these by hand, so the ids bound here must all exist in
        // fragment_data.
        tabDaily = v.findViewById(R.id.dataTabDaily);
        tabGeo = v.findViewById(R.id.dataTabGeo);
        dailyScroll = v.findViewById(R.id.dataDailyScroll);
        geoScroll = v.findViewById(R.id.dataGeoScroll);

        statsLoading = v.findViewById(R.id.dataStatsLoading);
        statsContent = v.findViewById(R.id.dataStatsContent);
        statsError = v.findViewById(R.id.dataStatsError);
        metricPublish = v.findViewById(R.id.dataMetricPublish);
        metricRead = v.findViewById(R.id.dataMetricRead);
        metricInteract = v.findViewById(R.id.dataMetricInteract);
        metricLead = v.findViewById(R.id.dataMetricLead);
        trendBars = v.findViewById(R.id.dataTrendBars);
        trendLoading = v.findViewById(R.id.dataTrendLoading);
        trendEmpty = v.findViewById(R.id.dataTrendEmpty);
        trendError = v.findViewById(R.id.dataTrendError);
        platformCard = v.findViewById(R.id.dataPlatformCard);
        platformLoading = v.findViewById(R.id.dataPlatformLoading);
        platformError = v.findViewById(R.id.dataPlatformError);
        platformList = v.findViewById(R.id.dataPlatformList);

        reportLoading = v.findViewById(R.id.geoReportLoading);
        reportContent = v.findViewById(R.id.geoReportContent);
        reportError = v.findViewById(R.id.geoReportError);
        metricMention = v.findViewById(R.id.geoMetricMention);
        metricSite = v.findViewById(R.id.geoMetricSite);
        metricFirst = v.findViewById(R.id.geoMetricFirst);
        metricSentiment = v.findViewById(R.id.geoMetricSentiment);
        keywordsLoading = v.findViewById(R.id.geoKeywordsLoading);
        keywordsEmpty = v.findViewById(R.id.geoKeywordsEmpty);
        keywordsError = v.findViewById(R.id.geoKeywordsError);
        keywordList = v.findViewById(R.id.geoKeywordList);
        citationsLoading = v.findViewById(R.id.geoCitationsLoading);
        citationsEmpty = v.findViewById(R.id.geoCitationsEmpty);
        citationsError = v.findViewById(R.id.geoCitationsError);
        citationList = v.findViewById(R.id.geoCitationList);
        landscapeLoading = v.findViewById(R.id.geoLandscapeLoading);
        landscapeEmpty = v.findViewById(R.id.geoLandscapeEmpty);
        landscapeError = v.findViewById(R.id.geoLandscapeError);
        landscapeList = v.findViewById(R.id.geoLandscapeList);
        sentimentLoading = v.findViewById(R.id.geoSentimentLoading);
        sentimentContent = v.findViewById(R.id.geoSentimentContent);
        sentimentEmpty = v.findViewById(R.id.geoSentimentEmpty);
        sentimentError = v.findViewById(R.id.geoSentimentError);
        sentPositiveBar = v.findViewById(R.id.geoSentPositiveBar);
        sentNeutralBar = v.findViewById(R.id.geoSentNeutralBar);
        sentNegativeBar = v.findViewById(R.id.geoSentNegativeBar);
        sentPositive = v.findViewById(R.id.geoSentPositive);
        sentNeutral = v.findViewById(R.id.geoSentNeutral);
        sentNegative = v.findViewById(R.id.geoSentNegative);
        sentimentTotal = v.findViewById(R.id.geoSentimentTotal);

        v.findViewById(R.id.dataBtnReport).setOnClickListener(view -> {
            // A click queued just before detach would otherwise reach requireContext() on a
            // detached fragment, which throws.
            if (!isAdded()) {
                return;
            }
            WebActivity.open(requireContext(), "https://app.example/geo-monitor", "GEO 监测");
        });
        tabDaily.setOnClickListener(view -> switchTab(TAB_DAILY));
        tabGeo.setOnClickListener(view -> switchTab(TAB_GEO));

        statsError.setOnClickListener(view -> loadStats());
        trendError.setOnClickListener(view -> loadTrend());
        // Platform rows come from the same /stats/daily reply as the headline metrics, so the
        // platform error retries loadStats rather than a request of its own.
        platformError.setOnClickListener(view -> loadStats());

        reportError.setOnClickListener(view -> loadGeoReport());
        keywordsError.setOnClickListener(view -> loadGeoKeywords());
        citationsError.setOnClickListener(view -> loadGeoCitations());
        landscapeError.setOnClickListener(view -> loadGeoLandscape());
        sentimentError.setOnClickListener(view -> loadGeoSentiment());

        // When opened through geo(), switchTab(TAB_GEO) starts the GEO requests. loadDaily still
        // runs right after, so the daily tab is always requested up front while GEO loads only on
        // first selection.
        switchTab(getArguments() != null && getArguments().getBoolean("geo") ? TAB_GEO : TAB_DAILY);
        loadDaily();
    }

    /**
     * Flips selection and the visible scroll view. Choosing GEO also calls loadGeo, which does
     * nothing after its first run for this view. The null check makes a tap arriving after
     * onDestroyView do nothing.
     */
    private void switchTab(int tab) {
        if (tabDaily == null || tabGeo == null) {
            return;
        }
        boolean daily = tab == TAB_DAILY;
        tabDaily.setSelected(daily);
        tabGeo.setSelected(!daily);
        if (dailyScroll != null) {
            dailyScroll.setVisibility(daily ? View.VISIBLE : View.GONE);
        }
        if (geoScroll != null) {
            geoScroll.setVisibility(daily ? View.GONE : View.VISIBLE);
        }
        if (!daily) {
            loadGeo();
        }
    }

    /**
     * Fires the two daily requests once per view. Later retries go straight to loadStats or
     * loadTrend, which bypasses this guard.
     */
    private void loadDaily() {
        if (dailyLoaded) {
            return;
        }
        dailyLoaded = true;
        loadStats();
        loadTrend();
    }

    /**
     * Fires all five GEO card requests together. They finish in any order, which is why the
     * keyword and report handlers each redraw the keyword rows.
     */
    private void loadGeo() {
        if (geoLoaded) {
            return;
        }
        geoLoaded = true;
        loadGeoReport();
        loadGeoKeywords();
        loadGeoCitations();
        loadGeoLandscape();
        loadGeoSentiment();
    }

    /**
     * Loads /stats/daily. Headline counts and platform rows come from the one reply. The platform
     * card is forced visible with its spinner here because an earlier empty result may have hidden
     * it.
     */
    @SuppressWarnings("unchecked")
    private void loadStats() {
        if (!isAdded() || getView() == null || statsLoadingFlag) {
            return;
        }
        statsLoadingFlag = true;
        showLoading(statsLoading, statsContent, statsError);
        if (platformCard != null) {
            platformCard.setVisibility(View.VISIBLE);
            platformLoading.setVisibility(View.VISIBLE);
            platformList.setVisibility(View.GONE);
            platformError.setVisibility(View.GONE);
        }
        get("/stats/daily", MAP_TYPE, new Resp<Map<String, Object>>() {
            @Override
            public void ok(Map<String, Object> data) {
                statsLoadingFlag = false;
                statsLoading.setVisibility(View.GONE);
                statsContent.setVisibility(View.VISIBLE);
                statsError.setVisibility(View.GONE);
                // A null body is treated as an empty map, so every metric shows Fmt.compact(0)
                // rather than failing.
                if (data == null) {
                    data = Collections.emptyMap();
                }
                // Interactions are likes plus comments. num returns a double, so each value is
                // truncated to a whole number before adding. For example, 12 likes and 3 comments
                // give 15.
                long interact = (long) num(data, "totalLike") + (long) num(data, "totalComment");
                metricPublish.setText(Fmt.compact((long) num(data, "publishSuccess")));
                metricRead.setText(Fmt.compact((long) num(data, "totalRead")));
                metricInteract.setText(Fmt.compact(interact));
                // asMap yields an empty map when leadStat is missing or not an object, so the lead
                // metric falls back to 0.
                Map<String, Object> lead = asMap(data.get("leadStat"));
                metricLead.setText(Fmt.compact((long) num(lead, "total")));
                renderPlatforms(asList(data.get("postStats")));
            }

            @Override
            public void fail(String message, int code) {
                statsLoadingFlag = false;
                statsError.setText("加载失败，点击重试");
                showError(statsLoading, statsContent, statsError);
                // The platform card shares this request, so it shows the same retry text. Tapping
                // either error view reruns loadStats.
                if (platformCard != null) {
                    platformCard.setVisibility(View.VISIBLE);
                    platformLoading.setVisibility(View.GONE);
                    platformList.setVisibility(View.GONE);
                    platformError.setText("加载失败，点击重试");
                    platformError.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sums the postStats rows per platform and shows one key/value row for each. The LinkedHashMap
     * keeps platforms in the order they first appear. If there are no rows, the whole platform
     * card is hidden rather than shown empty.
     */
    private void renderPlatforms(List<Object> rows) {
        if (platformCard == null) {
            return;
        }
        // 按平台汇总：阅读、点赞、评论、篇数
        Map<String, long[]> grouped = new LinkedHashMap<>();
        for (Object raw : rows) {
            Map<String, Object> row = asMap(raw);
            // A missing or blank platform name is grouped under "其他", so such rows still count
            // toward a shared bucket.
            String platform = str(row.get("platform"), "其他");
            long[] bucket = grouped.get(platform);
            if (bucket == null) {
                // Bucket slots are 0 read, 1 like, 2 comment, 3 post count. For example, two rows
                // for the same platform with read 100 and 50 end as reads 150 and count 2, shown
                // as "… · 2 篇".
                bucket = new long[4];
                grouped.put(platform, bucket);
            }
            bucket[0] += (long) num(row, "read");
            bucket[1] += (long) num(row, "like");
            bucket[2] += (long) num(row, "comment");
            bucket[3] += 1;
        }
        platformLoading.setVisibility(View.GONE);
        platformError.setVisibility(View.GONE);
        if (grouped.isEmpty()) {
            platformList.setVisibility(View.GONE);
            platformCard.setVisibility(View.GONE);
            return;
        }
        platformCard.setVisibility(View.VISIBLE);
        platformList.setVisibility(View.VISIBLE);
        // Old rows are removed before inflating, because a retry renders into the same list.
        platformList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (Map.Entry<String, long[]> entry : grouped.entrySet()) {
            long[] s = entry.getValue();
            View row = inflater.inflate(R.layout.item_data_kv, platformList, false);
            TextView label = row.findViewById(R.id.dataKvLabel);
            TextView value = row.findViewById(R.id.dataKvValue);
            label.setText(entry.getKey() + " · " + s[3] + " 篇");
            value.setText("阅读 " + Fmt.compact(s[0]) + " · 赞 " + Fmt.compact(s[1])
                + " · 评 " + Fmt.compact(s[2]));
            platformList.addView(row);
        }
    }

    /**
     * Loads seven days of trend points. The bar container is cleared and hidden while loading so a
     * retry never shows stale bars beside the spinner.
     */
    @SuppressWarnings("unchecked")
    private void loadTrend() {
        if (!isAdded() || getView() == null || trendLoadingFlag) {
            return;
        }
        trendLoadingFlag = true;
        trendLoading.setVisibility(View.VISIBLE);
        trendEmpty.setVisibility(View.GONE);
        trendError.setVisibility(View.GONE);
        trendBars.setVisibility(View.GONE);
        trendBars.removeAllViews();
        get("/stats/trend?days=7", TREND_TYPE, new Resp<List<DailyStats.TrendPoint>>() {
            @Override
            public void ok(List<DailyStats.TrendPoint> points) {
                trendLoadingFlag = false;
                trendLoading.setVisibility(View.GONE);
                // A list whose read and like values are all zero counts as empty too, so the chart
                // never shows only minimum-height stubs.
                if (points == null || points.isEmpty() || maxTrend(points) <= 0) {
                    trendBars.setVisibility(View.GONE);
                    trendEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                trendEmpty.setVisibility(View.GONE);
                trendError.setVisibility(View.GONE);
                trendBars.setVisibility(View.VISIBLE);
                renderTrend(points);
            }

            @Override
            public void fail(String message, int code) {
                trendLoadingFlag = false;
                trendLoading.setVisibility(View.GONE);
                trendBars.setVisibility(View.GONE);
                trendEmpty.setVisibility(View.GONE);
                trendError.setText("加载失败，点击重试");
                trendError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Largest read or like value across all points, skipping null entries. Returns 0 for an empty
     * or all-null list, which the caller treats as no data.
     */
    private long maxTrend(List<DailyStats.TrendPoint> points) {
        long max = 0;
        for (DailyStats.TrendPoint p : points) {
            if (p == null) {
                continue;
            }
            max = Math.max(max, Math.max(p.read, p.like));
        }
        return max;
    }

    /**
     * Builds one column per non-null point. Each column holds a read bar and a like bar scaled to
     * a shared maximum, with a day label under them. Every column has weight 1 on zero width, so
     * all days share the row width equally.
     */
    private void renderTrend(List<DailyStats.TrendPoint> points) {
        // Pixel height of the tallest bar, from Ui.dp for 96dp. Each bar container gets this fixed
        // height with bottom gravity, so bars grow upward from a common baseline.
        int max = Ui.dp(requireContext(), 96f);
        // Clamped to at least 1 so that makeBar never divides by zero, even though the caller
        // already rejects an all-zero list.
        long maxVal = Math.max(1, maxTrend(points));
        trendBars.removeAllViews();
        for (DailyStats.TrendPoint p : points) {
            if (p == null) {
                continue;
            }
            LinearLayout col = new LinearLayout(requireContext());
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout bars = new LinearLayout(requireContext());
            bars.setOrientation(LinearLayout.HORIZONTAL);
            bars.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            bars.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, max));
            bars.addView(makeBar(p.read, maxVal, max, R.color.primary));
            bars.addView(makeBar(p.like, maxVal, max, R.color.cyan));
            col.addView(bars);
            TextView day = new TextView(requireContext());
            day.setText(Fmt.dayLabel(p.date));
            day.setTextSize(10);
            day.setMaxLines(1);
            day.setGravity(Gravity.CENTER);
            day.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_tertiary));
            col.addView(day);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            trendBars.addView(col, lp);
        }
    }

    /**
     * The height scales linearly against maxVal. For example, with maxPx 288, value 50 and maxVal
     * 200, the bar is 288*50/200 = 72 pixels. A nonzero value never drops below the 3dp minimum,
     * and zero or negative values get a flat 2dp stub so that day still shows a mark.
     */
    private View makeBar(long value, long maxVal, int maxPx, int colorRes) {
        View bar = new View(requireContext());
        // maxPx * value is int times long, so the product is computed in long before the division
        // and cannot overflow int.
        int height = value <= 0 ? Ui.dp(requireContext(), 2f)
            : Math.max(Ui.dp(requireContext(), 3f), (int) ((double) (maxPx * value) / maxVal));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(requireContext(), 7f), height);
        lp.setMarginStart(Ui.dp(requireContext(), 2f));
        lp.setMarginEnd(Ui.dp(requireContext(), 2f));
        bar.setLayoutParams(lp);
        bar.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes));
        return bar;
    }

    /**
     * Loads /geo/report, which drives the mention and site-citation metrics and also rebuilds
     * keywordStats for the keyword list.
     */
    @SuppressWarnings("unchecked")
    private void loadGeoReport() {
        if (!isAdded() || getView() == null || reportLoadingFlag) {
            return;
        }
        reportLoadingFlag = true;
        showLoading(reportLoading, reportContent, reportError);
        get("/geo/report", MAP_TYPE, new Resp<Map<String, Object>>() {
            @Override
            public void ok(Map<String, Object> data) {
                reportLoadingFlag = false;
                reportLoading.setVisibility(View.GONE);
                reportContent.setVisibility(View.VISIBLE);
                reportError.setVisibility(View.GONE);
                if (data == null) {
                    data = Collections.emptyMap();
                }
                Map<String, Object> overview = asMap(data.get("overview"));
                // The "—" dash appears only when overview is absent. An overview present without
                // mentionRate shows "0%", because num falls back to 0.
                metricMention.setText(overview.isEmpty() ? "—" : pct(num(overview, "mentionRate")));

                // Averages siteRefRate over only the engines that report it as a number. For
                // example, engines with 40, 60 and a missing value give 100 / 2 = 50, shown as
                // "50%". With no numeric values the metric shows "—".
                double siteSum = 0;
                int siteCount = 0;
                for (Object raw : asList(data.get("engines"))) {
                    Map<String, Object> engine = asMap(raw);
                    if (engine.get("siteRefRate") instanceof Number) {
                        siteSum += num(engine, "siteRefRate");
                        siteCount++;
                    }
                }
                metricSite.setText(siteCount > 0 ? pct(siteSum / siteCount) : "—");

                // keywordStats is rebuilt from scratch on each reply. Blank names are skipped. A
                // repeated keyword keeps only the last entry, since put overwrites.
                keywordStats.clear();
                for (Object raw : asList(data.get("keywords"))) {
                    Map<String, Object> k = asMap(raw);
                    String keywordName = str(k.get("keyword"), "");
                    if (keywordName.isEmpty()) {
                        continue;
                    }
                    KeywordStat stat = new KeywordStat();
                    stat.mentionRate = num(k, "mentionRate");
                    stat.samples = (long) num(k, "samples");
                    keywordStats.put(keywordName, stat);
                }
                // If the keyword list already arrived, it is redrawn so rows drawn with "—" now
                // pick up their rates. If it has not arrived, the keywords handler will read these
                // stats when it renders.
                if (!keywordItems.isEmpty()) {
                    renderKeywordRows();
                }
            }

            @Override
            public void fail(String message, int code) {
                reportLoadingFlag = false;
                reportError.setText("加载失败，点击重试");
                showError(reportLoading, reportContent, reportError);
            }
        });
    }

    /**
     * Loads the keyword list into keywordItems, dropping null entries. A list that ends up empty
     * shows the empty state.
     */
    @SuppressWarnings("unchecked")
    private void loadGeoKeywords() {
        if (!isAdded() || getView() == null || keywordsLoadingFlag) {
            return;
        }
        keywordsLoadingFlag = true;
        keywordsLoading.setVisibility(View.VISIBLE);
        keywordsEmpty.setVisibility(View.GONE);
        keywordsError.setVisibility(View.GONE);
        keywordList.setVisibility(View.GONE);
        get("/geo/keywords", KEYWORD_TYPE, new Resp<List<GeoKeyword>>() {
            @Override
            public void ok(List<GeoKeyword> data) {
                keywordsLoadingFlag = false;
                keywordsLoading.setVisibility(View.GONE);
                keywordItems.clear();
                if (data != null) {
                    for (GeoKeyword k : data) {
                        if (k == null) {
                            continue;
                        }
                        keywordItems.add(k);
                    }
                }
                if (keywordItems.isEmpty()) {
                    keywordList.setVisibility(View.GONE);
                    keywordsEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                keywordsEmpty.setVisibility(View.GONE);
                keywordList.setVisibility(View.VISIBLE);
                renderKeywordRows();
            }

            @Override
            public void fail(String message, int code) {
                keywordsLoadingFlag = false;
                keywordsLoading.setVisibility(View.GONE);
                keywordList.setVisibility(View.GONE);
                keywordsEmpty.setVisibility(View.GONE);
                keywordsError.setText("加载失败，点击重试");
                keywordsError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Redraws every keyword row from keywordItems and joins each row to keywordStats by exact
     * keyword text. Stats keys were trimmed by str, so a keyword carrying surrounding spaces finds
     * no stats and shows "—". Both reply handlers may call this, in either order.
     */
    private void renderKeywordRows() {
        if (!isAdded() || getView() == null || keywordList == null) {
            return;
        }
        keywordList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (GeoKeyword keyword : keywordItems) {
            View row = inflater.inflate(R.layout.item_geo_keyword, keywordList, false);
            TextView name = row.findViewById(R.id.geoKeywordName);
            TextView meta = row.findViewById(R.id.geoKeywordMeta);
            TextView value = row.findViewById(R.id.geoKeywordValue);
            name.setText(Fmt.safe(keyword.keyword, "关键词"));
            String metaText = kwTypeLabel(keyword.kwType);
            // The weight suffix is added only when the server sent one. Without it the meta line
            // is just the type label.
            if (keyword.weight != null) {
                metaText += " · 权重 " + keyword.weight;
            }
            meta.setText(metaText);
            KeywordStat stat = keywordStats.get(keyword.keyword);
            if (stat == null) {
                value.setText("—");
            } else {
                // The value reads as rate then sample count. For example, mentionRate 12.5 and
                // samples 40 give "12.5% · 40 次".
                value.setText(pct(stat.mentionRate) + " · " + stat.samples + " 次");
            }
            keywordList.addView(row);
        }
    }

    /**
     * Loads the cited sites for the last 30 days and shows every entry of topSites in server order
     * with no cap. A missing or non-list topSites shows the empty state.
     */
    @SuppressWarnings("unchecked")
    private void loadGeoCitations() {
        if (!isAdded() || getView() == null || citationsLoadingFlag) {
            return;
        }
        citationsLoadingFlag = true;
        citationsLoading.setVisibility(View.VISIBLE);
        citationsEmpty.setVisibility(View.GONE);
        citationsError.setVisibility(View.GONE);
        citationList.setVisibility(View.GONE);
        get("/geo/citations?days=30", MAP_TYPE, new Resp<Map<String, Object>>() {
            @Override
            public void ok(Map<String, Object> data) {
                citationsLoadingFlag = false;
                citationsLoading.setVisibility(View.GONE);
                List<Object> sites = asList(data == null ? null : data.get("topSites"));
                if (sites.isEmpty()) {
                    citationList.setVisibility(View.GONE);
                    citationsEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                citationsEmpty.setVisibility(View.GONE);
                citationList.setVisibility(View.VISIBLE);
                citationList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                for (int i = 0, n = sites.size(); i < n; i++) {
                    Map<String, Object> site = asMap(sites.get(i));
                    View row = inflater.inflate(R.layout.item_geo_citation, citationList, false);
                    TextView name = row.findViewById(R.id.geoCitationName);
                    TextView meta = row.findViewById(R.id.geoCitationMeta);
                    TextView value = row.findViewById(R.id.geoCitationValue);
                    name.setText(Fmt.safe(str(site.get("domain"), ""), "未知来源"));
                    // sourceTypeLabel returns "" only for a blank type, so the " · type" suffix is
                    // dropped only then. Unknown types are shown as their raw text.
                    String typeLabel = sourceTypeLabel(str(site.get("sourceType"), ""));
                    long articles = (long) num(site, "articleCount");
                    meta.setText(articles + " 篇文章" + (typeLabel.isEmpty() ? "" : " · " + typeLabel));
                    value.setText((long) num(site, "refCount") + " 次");
                    citationList.addView(row);
                }
            }

            @Override
            public void fail(String message, int code) {
                citationsLoadingFlag = false;
                citationsLoading.setVisibility(View.GONE);
                citationList.setVisibility(View.GONE);
                citationsEmpty.setVisibility(View.GONE);
                citationsError.setText("加载失败，点击重试");
                citationsError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads brand versus competitor mention rates, showing a brand row then at most five
     * competitors. It also fills the first-paragraph metric on the GEO summary card.
     */
    @SuppressWarnings("unchecked")
    private void loadGeoLandscape() {
        if (!isAdded() || getView() == null || landscapeLoadingFlag) {
            return;
        }
        landscapeLoadingFlag = true;
        landscapeLoading.setVisibility(View.VISIBLE);
        landscapeEmpty.setVisibility(View.GONE);
        landscapeError.setVisibility(View.GONE);
        landscapeList.setVisibility(View.GONE);
        get("/geo/landscape", MAP_TYPE, new Resp<Map<String, Object>>() {
            @Override
            public void ok(Map<String, Object> data) {
                landscapeLoadingFlag = false;
                landscapeLoading.setVisibility(View.GONE);
                Map<String, Object> brand = asMap(data == null ? null : data.get("brand"));
                List<Object> competitors = asList(data == null ? null : data.get("competitors"));
                // The first-paragraph metric is written only when the value is numeric. Otherwise
                // that text view keeps whatever it showed before, including after a retry.
                if (brand.get("firstParaRate") instanceof Number) {
                    metricFirst.setText(pct(num(brand, "firstParaRate")));
                }
                // The empty state is shown only when both parts are missing. A brand alone, or
                // competitors alone, still render rows.
                if (brand.isEmpty() && competitors.isEmpty()) {
                    landscapeList.setVisibility(View.GONE);
                    landscapeEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                landscapeEmpty.setVisibility(View.GONE);
                landscapeList.setVisibility(View.VISIBLE);
                landscapeList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                if (!brand.isEmpty()) {
                    addLandscapeRow(inflater, "本品牌", pct(num(brand, "mentionRate")));
                }
                // Competitors are shown in reply order, at most five. For example, eight
                // competitors show the first five.
                int n = Math.min(competitors.size(), 5);
                for (int i = 0; i < n; i++) {
                    Map<String, Object> c = asMap(competitors.get(i));
                    addLandscapeRow(inflater, Fmt.safe(str(c.get("name"), ""), "竞品"),
                        pct(num(c, "mentionRate")));
                }
            }

            @Override
            public void fail(String message, int code) {
                landscapeLoadingFlag = false;
                landscapeLoading.setVisibility(View.GONE);
                landscapeList.setVisibility(View.GONE);
                landscapeEmpty.setVisibility(View.GONE);
                landscapeError.setText("加载失败，点击重试");
                landscapeError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds one label/value row to the landscape list. The null check makes it do nothing once the
     * view has been destroyed.
     */
    private void addLandscapeRow(LayoutInflater inflater, String label, String value) {
        if (landscapeList == null) {
            return;
        }
        View row = inflater.inflate(R.layout.item_data_kv, landscapeList, false);
        TextView labelView = row.findViewById(R.id.dataKvLabel);
        TextView valueView = row.findViewById(R.id.dataKvValue);
        labelView.setText(label);
        valueView.setText(value);
        landscapeList.addView(row);
    }

    /**
     * Loads 30-day sentiment shares. These drive the summary sentiment metric (the positive rate)
     * and a three-part proportional bar with labels and a total.
     */
    @SuppressWarnings("unchecked")
    private void loadGeoSentiment() {
        if (!isAdded() || getView() == null || sentimentLoadingFlag) {
            return;
        }
        sentimentLoadingFlag = true;
        sentimentLoading.setVisibility(View.VISIBLE);
        sentimentContent.setVisibility(View.GONE);
        sentimentEmpty.setVisibility(View.GONE);
        sentimentError.setVisibility(View.GONE);
        get("/geo/sentiment?days=30", MAP_TYPE, new Resp<Map<String, Object>>() {
            @Override
            public void ok(Map<String, Object> data) {
                sentimentLoadingFlag = false;
                sentimentLoading.setVisibility(View.GONE);
                if (data == null) {
                    data = Collections.emptyMap();
                }
                long total = (long) num(data, "total");
                // A missing or zero total counts as no data. The summary metric is reset to "—"
                // here so it never keeps a value from an earlier reply.
                if (total <= 0) {
                    sentimentContent.setVisibility(View.GONE);
                    sentimentEmpty.setVisibility(View.VISIBLE);
                    metricSentiment.setText("—");
                    return;
                }
                sentimentEmpty.setVisibility(View.GONE);
                sentimentContent.setVisibility(View.VISIBLE);
                double positive = num(data, "positiveRate");
                double neutral = num(data, "neutralRate");
                double negative = num(data, "negativeRate");
                // The summary metric is set before the all-zero fallback below, so it still shows
                // the positive rate of "0%" while the bar switches to fully neutral.
                metricSentiment.setText(pct(positive));
                // 三项比例均为 0 时，整条按中性显示
                if (positive + neutral + negative <= 0) {
                    // With the fallback, the neutral label reads "中性 100%" and the other two
                    // labels read "0%".
                    neutral = 100;
                }
                setBarWeight(sentPositiveBar, positive);
                setBarWeight(sentNeutralBar, neutral);
                setBarWeight(sentNegativeBar, negative);
                sentPositive.setText("正向 " + pct(positive));
                sentNeutral.setText("中性 " + pct(neutral));
                sentNegative.setText("负向 " + pct(negative));
                sentimentTotal.setText("共 " + total + " 条");
            }

            @Override
            public void fail(String message, int code) {
                sentimentLoadingFlag = false;
                sentimentLoading.setVisibility(View.GONE);
                sentimentContent.setVisibility(View.GONE);
                sentimentEmpty.setVisibility(View.GONE);
                sentimentError.setText("加载失败，点击重试");
                sentimentError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets a bar's share of its row as a layout weight on zero width. For example, rates 60, 30
     * and 10 split the row 6:3:1. Negative rates are clamped to weight 0. The bar must sit in a
     * LinearLayout, since its params are cast to LinearLayout.LayoutParams.
     */
    private void setBarWeight(View bar, double weight) {
        if (bar == null) {
            return;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
        lp.width = 0;
        lp.weight = (float) Math.max(weight, 0);
        bar.setLayoutParams(lp);
    }

    /**
     * Shared state switch for cards that have a single content view. Each argument may be null,
     * and null views are skipped.
     */
    private void showLoading(View loading, View content, View error) {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        if (error != null) {
            error.setVisibility(View.GONE);
        }
    }

    /**
     * The counterpart of showLoading: it hides both the spinner and the content and shows only the
     * error view. The caller sets the retry text first.
     */
    private void showError(View loading, View content, View error) {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        if (error != null) {
            error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends "%" to the value as given, without scaling it. Values within 0.001 of a whole number
     * print without a decimal: 12.0004 gives "12%" and 99.9996 gives "100%". Other values keep one
     * decimal, so 12.34 gives "12.3%". Locale.CHINA fixes the decimal point regardless of the
     * device locale.
     */
    private static String pct(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return Math.round(value) + "%";
        }
        return String.format(Locale.CHINA, "%.1f%%", value);
    }

    /**
     * Maps kwType to a display label. Null and unknown types both fall back to the generic "关键词".
     */
    private static String kwTypeLabel(String type) {
        if (type == null) {
            return "关键词";
        }
        switch (type) {
            case "brand":
                return "品牌词";
            case "product":
                return "产品词";
            case "region":
                return "地域词";
            case "industry":
                return "行业词";
            default:
                return "关键词";
        }
    }

    /**
     * Maps a citation source type to a label. Unknown types are returned unchanged so they still
     * show, and null becomes "", which callers treat as no label.
     */
    private static String sourceTypeLabel(String type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case "site":
                return "官网";
            case "media":
                return "自媒体";
            case "synth":
                return "综合媒体";
            default:
                return type;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        if (value instanceof List) {
            return (List<Object>) value;
        }
        return Collections.emptyList();
    }

    /**
     * Reads a numeric field as a double. A missing key, a null map or a non-Number value such as a
     * numeric string all give 0. Callers that cast the result to long drop any fractional part.
     */
    private static double num(Map<String, Object> map, String key) {
        if (map == null) {
            return 0;
        }
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    /**
     * Turns any value into trimmed text through String.valueOf. Null or blank gives the fallback.
     * A non-string value keeps its printed form, so a Double 3 becomes "3.0".
     */
    private static String str(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? fallback : s;
    }

    /**
     * Every request goes through this wrapper. A reply is delivered only while the fragment is
     * attached and its view exists, so handlers can use the bound view fields, which onDestroyView
     * nulls, without their own checks. A dropped reply never clears its loading flag, which is why
     * onDestroyView resets those flags itself.
     */
    private <T> void get(String path, Type type, Resp<T> callback) {
        Api.get(path, type, new Api.Callback<T>() {
            @Override
            public void onSuccess(T data) {
                if (isAdded() && getView() != null) {
                    callback.ok(data);
                }
            }

            @Override
            public void onError(String message, int code) {
                if (isAdded() && getView() != null) {
                    callback.fail(message, code);
                }
            }
        });
    }

    /**
     * Callback pair used by get. Exactly one of ok or fail is expected per request, and neither
     * runs after the view is gone.
     */
    private interface Resp<T> {
        void ok(T data);

        void fail(String message, int code);
    }

    /**
     * Row shape parsed by Gson from /geo/keywords. Only keyword, kwType and weight are read here.
     * weight is boxed so that an absent value stays null and the weight suffix is left off.
     */
    private static class GeoKeyword {
        Long id;
        String keyword;
        String kwType;
        Integer weight;
        Integer status;
    }

    /**
     * Mention rate and sample count for one keyword, built from the /geo/report keywords array.
     */
    private static class KeywordStat {
        double mentionRate;
        long samples;
    }

    @Override
    public void onDestroyView() {
        // Replies that arrive after this point are dropped by get, so their handlers never clear
        // the in-flight flags. Resetting all flags here, together with the once-per-view guards,
        // lets a recreated view load every card again.
        dailyLoaded = false;
        geoLoaded = false;
        statsLoadingFlag = false;
        trendLoadingFlag = false;
        reportLoadingFlag = false;
        keywordsLoadingFlag = false;
        citationsLoadingFlag = false;
        landscapeLoadingFlag = false;
        sentimentLoadingFlag = false;
        // Cached keyword rows and stats are cleared so a new view cannot render data joined from
        // an earlier one.
        keywordItems.clear();
        keywordStats.clear();
        // View references are released so the destroyed hierarchy is not kept alive, and so null
        // checks in switchTab and the render helpers turn late calls into no-ops.
        tabDaily = null;
        tabGeo = null;
        dailyScroll = null;
        geoScroll = null;
        statsLoading = null;
        statsContent = null;
        statsError = null;
        metricPublish = null;
        metricRead = null;
        metricInteract = null;
        metricLead = null;
        trendBars = null;
        trendLoading = null;
        trendEmpty = null;
        trendError = null;
        platformCard = null;
        platformLoading = null;
        platformError = null;
        platformList = null;
        reportLoading = null;
        reportContent = null;
        reportError = null;
        metricMention = null;
        metricSite = null;
        metricFirst = null;
        metricSentiment = null;
        keywordsLoading = null;
        keywordsEmpty = null;
        keywordsError = null;
        keywordList = null;
        citationsLoading = null;
        citationsEmpty = null;
        citationsError = null;
        citationList = null;
        landscapeLoading = null;
        landscapeEmpty = null;
        landscapeError = null;
        landscapeList = null;
        sentimentLoading = null;
        sentimentContent = null;
        sentimentEmpty = null;
        sentimentError = null;
        sentPositiveBar = null;
        sentNeutralBar = null;
        sentNegativeBar = null;
        sentPositive = null;
        sentNeutral = null;
        sentNegative = null;
        sentimentTotal = null;
        super.onDestroyView();
    }
}
