/*
 * Builds and refreshes the home screen: a user greeting, a credits card, today's figures, a
 * seven-day trend chart, a short list of in-progress tasks, an account summary and an
 * unread-message dot. loadAll starts eight independent requests through the shared get helper, and
 * each request updates only its own section. A pending counter, counted down in doneOne, decides
 * when the skeleton or pull-to-refresh spinner is dismissed. Error labels retry one section at a
 * time without touching that counter. The greeting and avatar are redrawn whenever Session reports
 * a change, and the listener is removed in onDestroyView.
 */
package com.calsavex.app.ui.home;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.core.Session;
import com.calsavex.app.core.UpdateManager;
import com.calsavex.app.model.AccountItem;
import com.calsavex.app.model.CreditSummary;
import com.calsavex.app.model.DailyStats;
import com.calsavex.app.model.PlanInfo;
import com.calsavex.app.model.TaskItem;
import com.calsavex.app.model.UserInfo;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.ui.account.AccountFragment;
import com.calsavex.app.ui.data.DataFragment;
import com.calsavex.app.ui.widget.TrendChartView;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 首页：问候头 + 积分额度卡 + 今日运营数据 + 快捷入口 + 进行中的任务 + 账号运营概览。
 * 各区块独立异步加载，失败互不影响；下拉刷新；切回首页自动刷新（距上次加载 > 60s）。
 */
public class HomeFragment extends Fragment {

    /**
     * Staleness threshold used by onResume; a reload happens only once more than this many
     * milliseconds have passed since the last loadAll started.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000L;
    /**
     * Must equal the number of loaders that loadAll starts with batch set to true. If a loader is
     * added or removed without updating this value, doneOne either never reaches zero, so the
     * spinner keeps turning and loading stays true, or it reaches zero too early.
     */
    private static final int BATCH_SIZE = 8;

    private SwipeRefreshLayout swipe;
    private View skeleton, content;

    // 头部
    private TextView greeting, offlineTip;
    private TextView avatarInitial;
    private ImageView avatarImg;
    private View bellDot;

    // 积分卡
    private View creditBody;
    private TextView creditTotal, creditYuan, planLabel, creditError;

    // 今日运营数据
    private View statsGrid;
    private TextView statsError;
    private TextView metricPublish, metricRead, metricInteract, metricLead;
    private TrendChartView trendChart;
    private TextView trendEmpty, trendError;

    // 进行中的任务
    private View pendingCard;
    private LinearLayout pendingList;
    private TextView pendingCount, pendingEmpty, pendingError;

    // 账号运营概览
    private View accountGrid;
    private TextView accountError;
    private TextView accountBound, accountReady, accountOffline;

    /**
     * Zero means no load has started yet. onResume checks for this so that it never refreshes
     * before the first load.
     */
    private long lastLoadAt = 0; // 上次开始加载的时间
    /**
     * Batch requests still outstanding. It is set to BATCH_SIZE by loadAll and counted down by
     * doneOne.
     */
    private int pending = 0;
    /**
     * Guards loadAll against overlapping batches. It is cleared only when pending reaches zero.
     */
    private boolean loading = false;
    /**
     * Kept on the fragment instance, so it outlives a destroyed view. When the view is created
     * again, the screen refreshes with the spinner instead of the skeleton, and the silent update
     * check does not run again.
     */
    private boolean loadedOnce = false;
    /**
     * Held in a field so that the same Runnable instance can be passed to removeListener in
     * onDestroyView.
     */
    private Runnable sessionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);
        swipe = view.findViewById(R.id.swipeHome);
        skeleton = view.findViewById(R.id.homeSkeleton);
        content = view.findViewById(R.id.homeContent);

        greeting = view.findViewById(R.id.tvGreeting);
        avatarInitial = view.findViewById(R.id.avatarInitial);
        avatarImg = view.findViewById(R.id.avatarImg);
        bellDot = view.findViewById(R.id.bellDot);

        creditBody = view.findViewById(R.id.creditBody);
        creditTotal = view.findViewById(R.id.tvCreditTotal);
        creditYuan = view.findViewById(R.id.tvCreditYuan);
        planLabel = view.findViewById(R.id.tvPlanLabel);
        creditError = view.findViewById(R.id.tvCreditError);

        statsGrid = view.findViewById(R.id.statsGrid);
        statsError = view.findViewById(R.id.tvStatsError);
        View mPublish = view.findViewById(R.id.metricPublish);
        View mRead = view.findViewById(R.id.metricRead);
        View mInter = view.findViewById(R.id.metricInteract);
        View mLead = view.findViewById(R.id.metricLead);
        setLabel(mPublish, R.id.metricLabel, "发布成功");
        setLabel(mRead, R.id.metricLabel, "阅读");
        setLabel(mInter, R.id.metricLabel, "互动");
        setLabel(mLead, R.id.metricLabel, "线索");
        metricPublish = mPublish.findViewById(R.id.metricValue);
        metricRead = mRead.findViewById(R.id.metricValue);
        metricInteract = mInter.findViewById(R.id.metricValue);
        metricLead = mLead.findViewById(R.id.metricValue);
        trendChart = view.findViewById(R.id.trendChart);
        trendEmpty = view.findViewById(R.id.tvTrendEmpty);
        trendError = view.findViewById(R.id.tvTrendError);

        pendingCard = view.findViewById(R.id.pendingCard);
        pendingList = view.findViewById(R.id.pendingList);
        pendingCount = view.findViewById(R.id.tvPendingCount);
        pendingEmpty = view.findViewById(R.id.tvPendingEmpty);
        pendingError = view.findViewById(R.id.tvPendingError);

        accountGrid = view.findViewById(R.id.accountGrid);
        accountError = view.findViewById(R.id.tvAccountError);
        offlineTip = view.findViewById(R.id.tvOfflineTip);
        View aBound = view.findViewById(R.id.acctBound);
        View aReady = view.findViewById(R.id.acctReady);
        View aOffline = view.findViewById(R.id.acctOffline);
        setLabel(aBound, R.id.statLabel, "已绑定账号");
        setLabel(aReady, R.id.statLabel, "可发布");
        setLabel(aOffline, R.id.statLabel, "掉线");
        accountBound = aBound.findViewById(R.id.statValue);
        accountReady = aReady.findViewById(R.id.statValue);
        accountOffline = aOffline.findViewById(R.id.statValue);

        // 下拉刷新
        swipe.setColorSchemeResources(R.color.primary, R.color.cyan);
        swipe.setProgressBackgroundColorSchemeResource(R.color.surface);
        // A pull always runs a non-first load. If a batch is already running, loadAll returns at
        // once and the spinner stays tied to that batch.
        swipe.setOnRefreshListener(() -> loadAll(false));

        // Must run after pendingCard, offlineTip and the error labels have been looked up, because
        // bindClicks attaches listeners to those fields.
        bindClicks(view);
        // 快捷入口：任务中心 / 我的账号 / 数据日报 / 消息通知
        bindQuickTab(view.findViewById(R.id.quickPublish),
                R.drawable.ic_send, R.drawable.home_quick_cyan, "任务中心", R.id.nav_task);
        bindQuickPage(view.findViewById(R.id.quickAccounts),
                R.drawable.ic_globe, R.drawable.home_quick_green, "我的账号", new AccountFragment());
        bindQuickPage(view.findViewById(R.id.quickData),
                R.drawable.ic_article, R.drawable.home_quick_violet, "数据日报", new DataFragment());
        bindQuickPage(view.findViewById(R.id.quickMsg),
                R.drawable.ic_nav_msg, R.drawable.home_quick_green, "消息通知", null);

        // 监听用户信息变化（头像/昵称）
        sessionListener = this::bindUser;
        // Registered before the first bindUser, so an update that arrives while /user/info is
        // loading still redraws the header.
        Session.get().addListener(sessionListener);
        bindUser();

        // The skeleton path with the update check runs only for the first view this instance
        // creates. Later views reload behind the refresh spinner.
        if (!loadedOnce) {
            loadedOnce = true;
            // 静默检查更新
            UpdateManager.silentCheck(requireActivity());
            loadAll(true);
        } else {
            loadAll(false);
        }
    }

    /** 切回首页：距上次加载 > 60s 自动刷新 */
    @Override
    public void onResume() {
        super.onResume();
        // Example: a load started at t and a resume at t + 61 s passes the test and refreshes. A
        // resume at t + 30 s, or any resume while a batch is still loading, does nothing.
        if (loadedOnce && !loading && lastLoadAt > 0
                && System.currentTimeMillis() - lastLoadAt > REFRESH_INTERVAL_MS) {
            loadAll(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops Session from calling bindUser on views that are about to be released.
        if (sessionListener != null) {
            Session.get().removeListener(sessionListener);
            sessionListener = null;
        }
        if (swipe != null) swipe.setOnRefreshListener(null);
        super.onDestroyView();
    }

    /* ===== 点击绑定 ===== */
    private void bindClicks(View v) {
        // 消息通知 → web 页
        v.findViewById(R.id.bellBox).setOnClickListener(x -> open("/notifications", "消息通知"));
        // 明细 / 套餐
        v.findViewById(R.id.btnCreditDetail).setOnClickListener(x -> open("/credits", "轻币明细"));
        v.findViewById(R.id.btnPlanUpgrade).setOnClickListener(x -> open("/plans", "套餐升级"));
        v.findViewById(R.id.btnDailyReport).setOnClickListener(x -> open("/daily-report", "数据日报"));
        v.findViewById(R.id.btnAccounts).setOnClickListener(x -> open("/accounts", "我的账号"));
        // 进行中的任务 → /my-tasks
        pendingCard.setOnClickListener(x -> open("/my-tasks", "我的任务"));
        offlineTip.setOnClickListener(x -> open("/accounts", "我的账号"));
        // 失败可点重试
        creditError.setOnClickListener(x -> { creditError.setText("正在加载…"); loadCredits(false); loadPlan(false); });
        statsError.setOnClickListener(x -> { statsError.setText("正在加载…"); loadStats(false); });
        trendError.setOnClickListener(x -> { trendError.setText("正在加载…"); loadTrend(false); });
        pendingError.setOnClickListener(x -> { pendingError.setText("正在加载…"); loadTasks(false); });
        accountError.setOnClickListener(x -> { accountError.setText("正在加载…"); loadAccounts(false); });
    }

    /** 快捷入口：打开页面；page 为 null 时切到消息 Tab */
    private void bindQuickPage(View quick, int iconRes, int bgRes, String label, Fragment page) {
        if (quick == null) return;
        quick.findViewById(R.id.quickIconBox).setBackgroundResource(bgRes);
        ((ImageView) quick.findViewById(R.id.quickIcon)).setImageResource(iconRes);
        ((TextView) quick.findViewById(R.id.quickLabel)).setText(label);
        quick.setOnClickListener(x -> {
            // Checked at click time because the fragment may have been detached, or placed in a
            // host other than MainActivity, after the listener was set. A null page stands for the
            // message tab rather than a pushed page.
            if (!isAdded() || !(getActivity() instanceof MainActivity)) return;
            MainActivity main = (MainActivity) getActivity();
            if (page == null) main.selectTab(R.id.nav_msg);
            else main.openPage(page);
        });
        Ui.pressEffect(quick);
    }

    /** 快捷入口：跳转底栏 Tab */
    private void bindQuickTab(View quick, int iconRes, int bgRes, String label, int tabId) {
        if (quick == null) return;
        quick.findViewById(R.id.quickIconBox).setBackgroundResource(bgRes);
        ((ImageView) quick.findViewById(R.id.quickIcon)).setImageResource(iconRes);
        ((TextView) quick.findViewById(R.id.quickLabel)).setText(label);
        // The same host check as bindQuickPage. Here the entry only switches the bottom-navigation
        // tab given by tabId.
        quick.setOnClickListener(x -> {
            if (isAdded() && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).selectTab(tabId);
            }
        });
        Ui.pressEffect(quick);
    }

    private void bindQuick(View quick, int iconRes, int bgRes, String label, String route, String title) {
        if (quick == null) return;
        quick.findViewById(R.id.quickIconBox).setBackgroundResource(bgRes);
        ((ImageView) quick.findViewById(R.id.quickIcon)).setImageResource(iconRes);
        ((TextView) quick.findViewById(R.id.quickLabel)).setText(label);
        quick.setOnClickListener(x -> open(route, title));
        Ui.pressEffect(quick);
    }

    /** 给子布局的 label 赋文字 */
    private void setLabel(View container, int labelId, String text) {
        // Missing containers or labels are skipped silently, so a layout without one of these
        // includes still inflates without a crash.
        if (container == null) return;
        TextView lv = container.findViewById(labelId);
        if (lv != null) lv.setText(text);
    }

    /* ===== 问候语 + 用户 ===== */
    private void bindUser() {
        UserInfo u = Session.get().user();
        String name = u == null ? "轻品社用户" : u.shownName();
        greeting.setText(greetingPrefix() + "，" + name);
        // Takes only the first UTF-16 unit of the name. An empty or null name falls back to a
        // fixed single character.
        avatarInitial.setText(name == null || name.isEmpty() ? "轻" : name.substring(0, 1));
        String avatar = u == null ? null : u.avatar;
        // The image view is shown only when a non-empty avatar URL exists. Otherwise the text
        // initial behind it stays visible.
        if (avatar != null && !avatar.isEmpty()) {
            avatarImg.setVisibility(View.VISIBLE);
            Glide.with(this).load(avatar).circleCrop().into(avatarImg);
        } else {
            // Clears any Glide request still in flight before the view is hidden, so a late load
            // cannot bring back a stale avatar.
            Glide.with(this).clear(avatarImg);
            avatarImg.setVisibility(View.GONE);
        }
    }

    private String greetingPrefix() {
        // Uses the device's local hour. Hours 0–11 give the morning text, 12–17 the afternoon
        // text, and 18–23 the evening text. For example, 17:59 still counts as afternoon.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "早上好";
        if (h < 18) return "下午好";
        return "晚上好";
    }

    /* ===== 全量加载 ===== */
    private void loadAll(boolean firstLoad) {
        // The timestamp and counter are reset only when no batch is running. A refresh requested
        // during a load is dropped, not queued.
        if (loading) return;
        loading = true;
        lastLoadAt = System.currentTimeMillis();
        pending = BATCH_SIZE;
        // A first load covers the content with the skeleton. Later loads keep the old content
        // visible and show only the refresh spinner.
        if (firstLoad) {
            skeleton.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else {
            swipe.setRefreshing(true);
        }
        // 并行触发 8 个独立区块，各自更新；计数归零后关闭下拉刷新
        loadUser(true);
        loadCredits(true);
        loadPlan(true);
        loadStats(true);
        loadTrend(true);
        loadAccounts(true);
        loadTasks(true);
        loadUnread(true);
    }

    /**
     * Called once for each batch response, success or error, through the finally blocks in get.
     * The extra check keeps pending from going below zero if a stray call arrives after the batch
     * has finished.
     */
    private void doneOne() {
        if (pending > 0) pending--;
        if (pending > 0) return;
        loading = false;
        if (swipe != null) swipe.setRefreshing(false);
        // The content is revealed only if it is hidden. A refresh that was already showing content
        // only stops the spinner.
        if (skeleton != null && content != null && content.getVisibility() != View.VISIBLE) {
            skeleton.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    /** 用户信息（/user/info）—— 用最新昵称/头像覆盖缓存 */
    private void loadUser(boolean batch) {
        get("/user/info", UserInfo.class, batch, new SectionCallback<UserInfo>() {
            // The header is not redrawn here. Session.setUser is expected to notify
            // sessionListener, which then calls bindUser. A null body leaves the cached user
            // unchanged.
            @Override public void ok(UserInfo u) { if (u != null) Session.get().setUser(u); }
            @Override public void fail(String m, int c) { /* 用缓存值，保持静默 */ }
        });
    }

    /** 积分额度（/credit/summary） */
    private void loadCredits(boolean batch) {
        get("/credit/summary", CreditSummary.class, batch, new SectionCallback<CreditSummary>() {
            @Override public void ok(CreditSummary c) { renderCredits(c); }
            @Override public void fail(String m, int code) {
                // Hides the whole credits body, not just the numbers, so no stale values remain
                // next to the retry label.
                creditBody.setVisibility(View.GONE);
                creditError.setText("加载失败，点击重试");
                creditError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void renderCredits(CreditSummary c) {
        creditError.setVisibility(View.GONE);
        creditBody.setVisibility(View.VISIBLE);
        // A null summary shows zero credits and zero money instead of hiding the card.
        double credits = c == null ? 0 : c.total;
        double yuan = c == null ? 0 : c.yuan();
        // 大字号：total 取整
        creditTotal.setText(Fmt.compact(Math.round(credits)));
        creditYuan.setText("≈ ¥" + Fmt.money(yuan));
    }

    /** 当前套餐（/plan/current） */
    private void loadPlan(boolean batch) {
        get("/plan/current", PlanInfo.class, batch, new SectionCallback<PlanInfo>() {
            @Override public void ok(PlanInfo p) {
                // A successful response with an empty body is read as no plan rather than as an
                // error.
                planLabel.setText(p == null ? "未开通套餐" : p.label());
            }
            @Override public void fail(String m, int c) {
                // Unlike the credits failure, this changes only the label text. The rest of the
                // card stays as it is, and the plan is retried through the credits error label.
                planLabel.setText("套餐加载失败");
            }
        });
    }

    /** 今日运营数据（/stats/daily）：发布成功 / 阅读 / 互动 / 线索 */
    private void loadStats(boolean batch) {
        get("/stats/daily", DailyStats.class, batch, new SectionCallback<DailyStats>() {
            @Override public void ok(DailyStats d) {
                statsGrid.setVisibility(View.VISIBLE);
                statsError.setVisibility(View.GONE);
                long publish = d == null ? 0 : d.publishSuccess;
                long read = d == null ? 0 : d.totalRead;
                long like = d == null ? 0 : d.totalLike;
                long comment = d == null ? 0 : d.totalComment;
                // Each missing part counts as zero, including a missing leadStat object, so a
                // partial response still fills all four tiles.
                long leadN = d == null || d.leadStat == null ? 0 : d.leadStat.total;
                metricPublish.setText(Fmt.compact(publish));
                metricRead.setText(Fmt.compact(read));
                // 互动 = 点赞 + 评论
                metricInteract.setText(Fmt.compact(like + comment));
                metricLead.setText(Fmt.compact(leadN));
            }
            @Override public void fail(String m, int c) {
                statsGrid.setVisibility(View.GONE);
                statsError.setText("加载失败，点击重试");
                statsError.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 近 7 日数据趋势（/stats/trend?days=7）—— 首页趋势图 */
    private void loadTrend(boolean batch) {
        get("/stats/trend?days=7", TREND_LIST_TYPE, batch, new SectionCallback<List<DailyStats.TrendPoint>>() {
            @Override public void ok(List<DailyStats.TrendPoint> pts) {
                trendError.setVisibility(View.GONE);
                // An empty result is shown as the empty-state text, not as an error. The chart's
                // data is also cleared, so older points are not kept.
                if (pts == null || pts.isEmpty()) {
                    trendChart.setData(null);
                    trendChart.setVisibility(View.GONE);
                    trendEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                trendEmpty.setVisibility(View.GONE);
                trendChart.setVisibility(View.VISIBLE);
                trendChart.setData(pts);
            }
            @Override public void fail(String m, int c) {
                // Both the chart and the empty text are hidden, so only the retry label remains
                // visible in this section.
                trendChart.setVisibility(View.GONE);
                trendEmpty.setVisibility(View.GONE);
                trendError.setText("加载失败，点击重试");
                trendError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Static and built once, so every trend request reuses the same generic list type for parsing.
     * It is initialised when the class loads, before any instance method can use it.
     */
    private static final Type TREND_LIST_TYPE =
            new TypeToken<List<DailyStats.TrendPoint>>() {}.getType();

    /** 账号运营概览（/account/list → 已绑定/掉线/可发布） */
    private void loadAccounts(boolean batch) {
        get("/account/list", LIST_ACCOUNT_TYPE, batch, new SectionCallback<List<AccountItem>>() {
            @Override public void ok(List<AccountItem> accounts) {
                accountError.setVisibility(View.GONE);
                accountGrid.setVisibility(View.VISIBLE);
                // The bound count is the raw list size, so null entries are counted here even
                // though the loop below skips them.
                int bound = accounts == null ? 0 : accounts.size();
                int ready = 0, offline = 0;
                if (accounts != null) {
                    for (AccountItem a : accounts) {
                        if (a == null) continue;
                        // The offline check comes first. An offline account whose status is
                        // "ready" counts only as offline. Example: two offline accounts, two ready
                        // accounts and one with another status give bound 5, ready 2 and offline
                        // 2.
                        if (a.offline()) offline++;
                        // 可发布：ready/bound 且未掉线
                        else if ("ready".equals(a.status) || "bound".equals(a.status)) ready++;
                    }
                }
                accountBound.setText(String.valueOf(bound));
                accountReady.setText(String.valueOf(ready));
                accountOffline.setText(String.valueOf(offline));
                // 掉线有数时「掉线」数字标红
                accountOffline.setTextColor(ContextCompat.getColor(requireContext(),
                        offline > 0 ? R.color.danger : R.color.text_primary));
                // 有掉线账号 → 醒目提示，点击重新登录
                if (offline > 0) {
                    // The tip text contains the offline count, and tapping it opens the accounts
                    // page through the listener set in bindClicks.
                    offlineTip.setText("有 " + offline + " 个账号需要重新登录 ›");
                    offlineTip.setVisibility(View.VISIBLE);
                } else {
                    offlineTip.setVisibility(View.GONE);
                }
            }
            @Override public void fail(String m, int c) {
                // The offline tip is hidden together with the grid, so a failed reload does not
                // leave a count from an earlier success on screen.
                accountGrid.setVisibility(View.GONE);
                offlineTip.setVisibility(View.GONE);
                accountError.setText("加载失败，点击重试");
                accountError.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 复用类型 token */
    private static final Type LIST_ACCOUNT_TYPE =
            new TypeToken<List<AccountItem>>() {}.getType();
    private static final Type OBJ_TYPE =
            new TypeToken<Map<String, Object>>() {}.getType();
    /**
     * The page wrapper is a plain class with no generics, so its Class object can serve directly
     * as the parse type.
     */
    private static final Type TASK_TYPE = TaskPage.class;

    /** 我的任务（/tasks/my?status=action&page=1&size=3）—— 首页卡片展示进行中任务的前 3 条 */
    private void loadTasks(boolean batch) {
        get("/tasks/my?status=action&page=1&size=3", TASK_TYPE, batch, new SectionCallback<TaskPage>() {
            @Override public void ok(TaskPage p) {
                pendingError.setVisibility(View.GONE);
                // A null page or a null items list is treated as an empty list, which leads to the
                // empty-state branch.
                List<TaskItem> all = p == null || p.items == null ? Collections.emptyList() : p.items;
                // 仅保留进行中类任务
                List<TaskItem> running = new ArrayList<>();
                // The server is already asked for the action status. The list is still filtered on
                // the device, so rows whose status is outside the running set are dropped, and the
                // count below can be smaller than the page.
                for (TaskItem t : all) {
                    if (t != null && isRunningLike(t)) running.add(t);
                }
                int n = running.size();
                // The count covers only the filtered rows in this page of at most three, not
                // p.total.
                pendingCount.setText(n > 0 ? (n + " 项进行中") : "0 项");
                pendingCount.setTextColor(ContextCompat.getColor(requireContext(),
                        n > 0 ? R.color.primary : R.color.text_secondary));
                // Old rows are cleared before every render. Without this step, each refresh would
                // add another set of rows.
                pendingList.removeAllViews();
                if (n == 0) {
                    pendingList.setVisibility(View.GONE);
                    pendingEmpty.setVisibility(View.VISIBLE);
                } else {
                    pendingEmpty.setVisibility(View.GONE);
                    pendingList.setVisibility(View.VISIBLE);
                    renderTaskRows(running);
                }
            }
            @Override public void fail(String m, int c) {
                pendingList.setVisibility(View.GONE);
                pendingEmpty.setVisibility(View.GONE);
                pendingError.setText("加载失败，点击重试");
                pendingError.setVisibility(View.VISIBLE);
                pendingCount.setText("—");
                pendingCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
            }
        });
    }

    /** 是否「进行中」类任务（按后端 status 枚举判断） */
    private boolean isRunningLike(TaskItem t) {
        // A null status becomes the empty string, which falls to the default case and is never
        // counted as running.
        String s = t.status == null ? "" : t.status;
        switch (s) {
            case "pending":
            case "pending_review":
            case "pending_link":
            case "pending_local":
            case "pending_client":
            case "running":
            case "reviewing":
            case "paused":
                return true;
            default:
                return false;
        }
    }

    /** 渲染前 3 条任务行（点任一行 → 跳「我的任务」） */
    private void renderTaskRows(List<TaskItem> tasks) {
        LayoutInflater inf = LayoutInflater.from(requireContext());
        // Caps the rows at three, even if the list is longer than the page size that was
        // requested.
        int show = Math.min(3, tasks.size());
        for (int i = 0; i < show; i++) {
            TaskItem t = tasks.get(i);
            if (t == null) continue;
            View row = inf.inflate(R.layout.home_task_row, pendingList, false);
            View dot = row.findViewById(R.id.taskDot);
            TextView title = row.findViewById(R.id.taskTitle);
            TextView sub = row.findViewById(R.id.taskSub);
            TextView status = row.findViewById(R.id.taskStatus);
            dot.setBackgroundTintList(ColorStateList.valueOf(t.statusColor()));
            title.setText(Fmt.safe(t.title, t.typeLabel() + "任务"));
            // 副标题：平台 · 相对时间
            String plat = Fmt.safe(t.platformName, Fmt.safe(t.platform, "轻品社"));
            String rel = Fmt.timeAgo(t.timeText());
            // The separator dot is added only when Fmt.timeAgo returns a non-empty relative time.
            sub.setText(plat + (rel.isEmpty() ? "" : " · " + rel));
            status.setText(t.statusLabel());
            status.setTextColor(t.statusColor());
            // 跳「我的任务」（web 路由 /my-tasks）
            row.setOnClickListener(x -> open("/my-tasks", "我的任务"));
            pendingList.addView(row);
        }
    }

    /** 未读消息（/gov/todo-counts → msgUnread）—— 铃铛小红点 */
    private void loadUnread(boolean batch) {
        get("/gov/todo-counts", OBJ_TYPE, batch, new SectionCallback<Map<String, Object>>() {
            @Override public void ok(Map<String, Object> map) {
                int n = 0;
                // The instanceof test covers a missing key, a null value and a non-numeric value;
                // each of these leaves the count at zero. The parsed number type may be a
                // non-integer, such as a Double, so intValue cuts off any fraction.
                if (map != null && map.get("msgUnread") instanceof Number) {
                    n = ((Number) map.get("msgUnread")).intValue();
                }
                // The dot appears for any count above zero, and the count itself is never shown.
                bellDot.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void fail(String m, int c) { /* 静默：铃铛不显示红点 */ }
        });
    }

    /* ===== 通用请求 + 回调 ===== */
    private <T> void get(String path, Type type, boolean batch, SectionCallback<T> cb) {
        // Wraps each Api call so that section callbacks never reach views of a detached fragment
        // or a destroyed view.
        Api.get(path, type, new Api.Callback<T>() {
            @Override public void onSuccess(T data) {
                try {
                    // If the view is gone, the section callback is skipped. The finally block
                    // below still runs.
                    if (!isAdded() || getView() == null) return;
                    cb.ok(data);
                } finally {
                    // Runs in finally, so doneOne is called even when the view is gone or the
                    // section callback throws. Without it, pending would never reach zero, loading
                    // would stay true, and later refreshes would be ignored.
                    if (batch) doneOne();
                }
            }
            @Override public void onError(String message, int code) {
                try {
                    if (!isAdded() || getView() == null) return;
                    cb.fail(message, code);
                } finally {
                    if (batch) doneOne();
                }
            }
        });
    }

    /**
     * Per-section callback. ok and fail run only while the fragment is attached and still has a
     * view, and ok may receive null when the body is empty.
     */
    private interface SectionCallback<T> {
        void ok(T data);
        void fail(String message, int code);
    }

    /** 跳转 web 页 */
    private void open(String url, String title) {
        // requireContext would throw once the fragment is detached, so a late click is ignored
        // instead. The route is appended to a fixed base address before WebActivity opens it.
        if (!isAdded()) return;
        WebActivity.open(requireContext(), "https://web.example" + url, title);
    }

    /** /tasks/my?status=action 分页结构 */
    private static class TaskPage {
        /**
         * Fields are filled from the /tasks/my response by name. Only items is read in this file.
         */
        Map<String, Object> counts;
        Integer total, needAction;
        java.util.List<TaskItem> items;
    }
}
