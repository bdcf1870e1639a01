/*
 * Shows the signed-in user's bound accounts: one GET of the full account list fills `all`, and the
 * list is then filtered on the client by platform, with no further request. Each successful load
 * recomputes the summary counts, rebuilds the platform chips and reapplies the filter, in that
 * order, so chips and counts always match the same data. Tapping a row opens a detail bottom sheet
 * that can trigger a per-account stats sync. The toolbar buttons trigger a server-side refresh of
 * all accounts or start the bind flow, which falls back to the web page when the onboarding data
 * is missing. A request sequence number, bumped on every load and on view destruction, makes stale
 * list responses drop out, and every callback checks that the fragment still has a view.
 */
package com.calsavex.app.ui.account;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.model.AccountItem;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 「我的号」页：统计卡 + 平台筛选 + 账号列表 + 详情抽屉 + 单账号同步 + 全部刷新 + 绑定新账号。 */
public class AccountFragment extends Fragment {

    /**
     * Caps the platform chips after the fixed 「全部」 chip. Accounts on platforms past the eighth
     * distinct one still appear under 「全部」 but get no chip of their own.
     */
    private static final int MAX_PLATFORM_CHIPS = 8;

    /**
     * Holds the unfiltered result of the last successful load, with null entries dropped. The
     * adapter only ever receives a filtered copy, so this list stays the source for counts, chips
     * and the empty-state wording.
     */
    private final List<AccountItem> all = new ArrayList<>();
    private AccountAdapter adapter;

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ProgressBar progress;
    private LinearLayout chipRow;
    private LinearLayout emptyBox;
    private TextView emptyTitle;
    private TextView emptyDesc;
    private LinearLayout errorBox;
    private TextView errorText;

    private TextView totalView;
    private TextView onlineView;
    private TextView offlineView;
    private TextView statNote;

    private MaterialButton refreshAllButton;
    private MaterialButton bindButton;

    /** 当前筛选的平台 key；空 = 全部。 */
    private String platformKey = "";
    /** 请求序号守卫：发起新请求或视图销毁后，过期回调整体丢弃。 */
    private int requestSeq;
    private boolean loading;
    /** 「全部刷新」防重复提交。 */
    private boolean refreshingAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipe = view.findViewById(R.id.accountSwipe);
        list = view.findViewById(R.id.accountList);
        progress = view.findViewById(R.id.accountProgress);
        chipRow = view.findViewById(R.id.accountChipRow);
        emptyBox = view.findViewById(R.id.accountEmpty);
        emptyTitle = view.findViewById(R.id.accountEmptyTitle);
        emptyDesc = view.findViewById(R.id.accountEmptyDesc);
        errorBox = view.findViewById(R.id.accountError);
        errorText = view.findViewById(R.id.accountErrorText);
        totalView = view.findViewById(R.id.accountTotal);
        onlineView = view.findViewById(R.id.accountOnline);
        offlineView = view.findViewById(R.id.accountOfflineCount);
        statNote = view.findViewById(R.id.accountStatNote);
        refreshAllButton = view.findViewById(R.id.accountRefreshAll);
        bindButton = view.findViewById(R.id.accountBind);

        // Row taps hand the tapped AccountItem to openDetail.
        adapter = new AccountAdapter(this::openDetail);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        // Pull-to-refresh calls load directly, so the swipe spinner is the only loading cue while
        // rows are already shown.
        swipe.setOnRefreshListener(this::load);

        refreshAllButton.setOnClickListener(v -> refreshAll());
        bindButton.setOnClickListener(v -> startBind());
        view.findViewById(R.id.accountRetry).setOnClickListener(v -> reloadFromStart());

        // A recreated view has a fresh button in its default state, so the guard is cleared here
        // as well.
        refreshingAll = false;
        // Chips are built before the first load so that 「全部」 is visible at once. `all` may still
        // hold data from an earlier view, which these chips then reflect until the load returns.
        buildChips();
        load();
    }

    /** 拉全量 GET /account/list，再前端按平台筛。 */
    private void load() {
        // adapter is null after onDestroyView, so this also stops loads that are queued by late
        // callbacks.
        if (!isAdded() || getView() == null || adapter == null) return;
        // Each callback captures its own seq. Only the newest request, and only while the view
        // lives, may touch the UI.
        final int seq = ++requestSeq;
        loading = true;
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        // The centre spinner appears only on a first or cleared load. With rows present, the old
        // list stays visible until the new data arrives.
        if (adapter.getItemCount() == 0 && progress != null) progress.setVisibility(View.VISIBLE);
        Api.get("/account/list", new TypeToken<List<AccountItem>>() {}.getType(),
                new Api.Callback<List<AccountItem>>() {
                    @Override public void onSuccess(List<AccountItem> data) {
                        // Responses from a superseded request, or from one that started before the
                        // view was destroyed, are dropped entirely.
                        if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                        loading = false;
                        if (progress != null) progress.setVisibility(View.GONE);
                        if (swipe != null) swipe.setRefreshing(false);
                        all.clear();
                        if (data != null) {
                            // Null entries are skipped so that keyOf, counts and the filter never
                            // see null.
                            for (AccountItem a : data) if (a != null) all.add(a);
                        }
                        updateSummary();
                        buildChips();
                        applyFilter();
                    }

                    @Override public void onError(String message, int code) {
                        if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                        loading = false;
                        if (progress != null) progress.setVisibility(View.GONE);
                        if (swipe != null) swipe.setRefreshing(false);
                        // A fallback text is passed to Fmt.safe for when the server gives no
                        // usable message.
                        String msg = Fmt.safe(message, "加载失败，请稍后重试");
                        // 已有数据时只提示不盖掉列表；首屏失败才显示错误态+重试。
                        if (adapter.getItemCount() == 0 && errorBox != null && errorText != null) {
                            // The empty box is hidden so that it and the error box never show at
                            // the same time.
                            if (emptyBox != null) emptyBox.setVisibility(View.GONE);
                            errorText.setText(msg);
                            errorBox.setVisibility(View.VISIBLE);
                        } else {
                            Ui.toast(requireContext(), msg);
                        }
                    }
                });
    }

    /** 顶部统计卡：总/在线/掉线 + 非终态(待登录/未同步)说明。 */
    private void updateSummary() {
        // Returns early when the view is gone, because the stat views are nulled in onDestroyView.
        if (totalView == null || !isAdded()) return;
        int online = 0;
        int offline = 0;
        for (AccountItem it : all) {
            // offline is tested first, so an item for which both checks hold counts only as
            // offline. Items matching neither end up in `other` below.
            if (it.offline()) offline++;
            else if (it.online()) online++;
        }
        totalView.setText(String.valueOf(all.size()));
        onlineView.setText(String.valueOf(online));
        offlineView.setText(String.valueOf(offline));
        if (statNote != null) {
            // Example: 10 accounts, 6 online and 3 offline give other = 1, shown as 「另有 1 个…」. A
            // value of 0 hides the note.
            int other = all.size() - online - offline;
            if (other > 0) {
                statNote.setText("另有 " + other + " 个待登录或未同步，未计入在线/掉线");
                statNote.setVisibility(View.VISIBLE);
            } else {
                statNote.setVisibility(View.GONE);
            }
        }
        onlineView.setTextColor(ContextCompat.getColor(requireContext(),
                online > 0 ? R.color.success : R.color.text_primary));
        offlineView.setTextColor(ContextCompat.getColor(requireContext(),
                offline > 0 ? R.color.danger : R.color.text_primary));
    }

    /** 由当前结果派生平台筛选 chip：「全部」+ 至多 8 个平台。 */
    private void buildChips() {
        if (chipRow == null || !isAdded()) return;
        // LinkedHashMap keeps platforms in first-seen order. Each label comes from the first
        // account with that key, falling back from platformName to platform to a fixed text.
        LinkedHashMap<String, String> plats = new LinkedHashMap<>();
        for (AccountItem it : all) {
            String key = keyOf(it);
            // Accounts with no usable key get no chip. They show only under 「全部」, since no
            // non-empty filter can match them.
            if (key.isEmpty()) continue;
            if (!plats.containsKey(key)) {
                plats.put(key, Fmt.safe(it.platformName, Fmt.safe(it.platform, "未知平台")));
            }
        }

        // All chips are recreated on every successful load, so selection state lives only in
        // platformKey and is reapplied by selectChip.
        chipRow.removeAllViews();
        addChip("", "全部");
        boolean filterHasChip = platformKey.isEmpty();
        int n = 0;
        for (Map.Entry<String, String> e : plats.entrySet()) {
            if (n >= MAX_PLATFORM_CHIPS) break;
            addChip(e.getKey(), e.getValue());
            if (e.getKey().equals(platformKey)) filterHasChip = true;
            n++;
        }
        // A filter whose platform vanished from the new data, or falls beyond the chips shown, is
        // reset to 「全部」; otherwise the list would show with no chip selected.
        if (!filterHasChip) platformKey = "";
        selectChip();
    }

    /**
     * The key is stored as the view tag. selectChip compares tags with platformKey to mark the
     * active chip, and 「全部」 uses the empty key.
     */
    private void addChip(String key, String label) {
        TextView chip = new TextView(requireContext());
        chip.setText(label);
        chip.setTextSize(13);
        chip.setGravity(Gravity.CENTER);
        int padH = Ui.dp(requireContext(), 10);
        int padV = Ui.dp(requireContext(), 7);
        chip.setPadding(padH, padV, padH, padV);
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setTextColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(),
                R.color.task_chip_text));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMarginEnd(Ui.dp(requireContext(), 8));
        chip.setLayoutParams(p);
        chip.setTag(key);
        chip.setOnClickListener(v -> {
            // A tap on the chip that is already active does nothing, so the list is not rebuilt
            // for no change.
            if (key.equals(platformKey)) return;
            platformKey = key;
            selectChip();
            applyFilter();
        });
        chipRow.addView(chip);
    }

    private void selectChip() {
        if (chipRow == null) return;
        for (int i = 0; i < chipRow.getChildCount(); i++) {
            View c = chipRow.getChildAt(i);
            Object tag = c.getTag();
            // The selected state is what switches the chip to its active look through the bg_chip
            // and task_chip_text resources.
            c.setSelected(tag instanceof String && tag.equals(platformKey));
        }
    }

    /**
     * Builds a new list on each call and hands it to the adapter, so the adapter never shares
     * `all`. The empty state is then derived from what is shown.
     */
    private void applyFilter() {
        if (adapter == null) return;
        List<AccountItem> shown = new ArrayList<>();
        if (platformKey.isEmpty()) {
            shown.addAll(all);
        } else {
            for (AccountItem it : all) {
                if (platformKey.equals(keyOf(it))) shown.add(it);
            }
        }
        adapter.setItems(shown);
        updateEmpty();
    }

    /** 平台筛选用的稳定键：优先 platformCode，退到 platformName/platform。 */
    private static String keyOf(AccountItem a) {
        if (a == null) return "";
        if (a.platformCode != null && !a.platformCode.trim().isEmpty()) return a.platformCode;
        if (a.platformName != null && !a.platformName.trim().isEmpty()) return a.platformName;
        return a.platform != null ? a.platform : "";
    }

    /**
     * Bails out when the view is gone. Otherwise the wording depends on whether nothing is bound
     * at all or only the current filter matches nothing.
     */
    private void updateEmpty() {
        if (adapter == null || emptyBox == null) return;
        boolean empty = adapter.getItemCount() == 0;
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;
        if (all.isEmpty()) {
            emptyTitle.setText("还没有绑定账号");
            emptyDesc.setText("点右上角「绑定账号」，扫码或授权后自动同步");
        } else {
            emptyTitle.setText("该平台暂无账号");
            emptyDesc.setText("切换上方筛选看看其他平台");
        }
    }

    /** 加载失败后的重试：清空列表重新拉取。 */
    private void reloadFromStart() {
        // Clears only the adapter, not `all`. This makes load show the centre spinner, and a
        // repeated failure brings back the error box instead of a toast.
        if (!isAdded() || getView() == null) return;
        if (adapter != null) adapter.setItems(null);
        if (emptyBox != null) emptyBox.setVisibility(View.GONE);
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        load();
    }

    /** 账号详情抽屉。 */
    private void openDetail(AccountItem a) {
        // Each call inflates a fresh sheet and dialog. Nothing is reused between openings, so
        // every value below is read from the tapped item at the moment of tapping.
        if (!isAdded() || getView() == null || a == null) return;
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.account_sheet_detail, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> {
            // The background is set in the show listener because the Material bottom-sheet
            // container view is looked up from the dialog and swapped only once the dialog shows.
            View bs = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) bs.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        ((TextView) sheet.findViewById(R.id.accountSheetTitle))
                .setText(Fmt.safe(a.platformName, Fmt.safe(a.platform, "未知平台")));
        ((TextView) sheet.findViewById(R.id.accountSheetSub))
                .setText(Fmt.safe(a.accountName, "未命名账号") + " · " + loginLabel(a));

        // Text and colour both come from the item, so the badge matches however AccountItem
        // classifies the account.
        TextView status = sheet.findViewById(R.id.accountSheetStatus);
        status.setText(a.statusLabel());
        status.setTextColor(a.statusColor());

        ((TextView) sheet.findViewById(R.id.accountSheetLoginState)).setText(loginLabel(a));
        ((TextView) sheet.findViewById(R.id.accountSheetHealth))
                .setText(a.healthScore == null ? "—" : String.valueOf(a.healthScore));
        ((TextView) sheet.findViewById(R.id.accountSheetFans))
                .setText(a.fansCount == null ? "—" : Fmt.compact(a.fansCount));
        ((TextView) sheet.findViewById(R.id.accountSheetViews))
                .setText(a.totalViews == null ? "—" : Fmt.compact(a.totalViews));
        ((TextView) sheet.findViewById(R.id.accountSheetSyncTime)).setText(syncText(a));
        ((TextView) sheet.findViewById(R.id.accountSheetPublish))
                .setText(a.lastPublishAt == null || a.lastPublishAt.trim().isEmpty()
                        ? "—" : Fmt.timeAgo(a.lastPublishAt));
        ((TextView) sheet.findViewById(R.id.accountSheetToday))
                .setText((a.todayPublished == null ? 0 : a.todayPublished) + " / "
                        + (a.dailyLimit == null ? "—" : a.dailyLimit));
        ((TextView) sheet.findViewById(R.id.accountSheetVerify))
                .setText(Boolean.TRUE.equals(a.enterpriseVerified) ? "已认证" : "未认证");

        TextView abnormal = sheet.findViewById(R.id.accountSheetAbnormal);
        // abnormalNote takes priority over lastSyncError. When both are blank the line is hidden
        // instead of showing an empty row.
        String abnormalNote = firstNonEmpty(a.abnormalNote, a.lastSyncError);
        if (abnormalNote.isEmpty()) {
            abnormal.setVisibility(View.GONE);
        } else {
            abnormal.setText(abnormalNote);
            abnormal.setVisibility(View.VISIBLE);
        }

        // 同步数据：仅有 id 才可调，否则隐藏。
        MaterialButton sync = sheet.findViewById(R.id.accountSheetSync);
        if (a.id == null) {
            sync.setVisibility(View.GONE);
        } else {
            // The dialog and button are passed along so that the request can close the sheet on
            // success or restore the button on failure.
            sync.setOnClickListener(v -> syncStats(dialog, sync, a.id));
        }

        // 状态条动作：离线→重新登录；否则→去绑定（均打开账号管理网页）。
        MaterialButton go = sheet.findViewById(R.id.accountSheetLogin);
        // The label follows offline(); both cases open the same account management page, with the
        // id added as a query parameter when present.
        go.setText(a.offline() ? "重新登录" : "去绑定");
        go.setOnClickListener(v -> {
            dialog.dismiss();
            String url = "https://web.example/accounts" + (a.id == null ? "" : "?id=" + a.id);
            WebActivity.open(requireContext(), url, "账号管理");
        });
        sheet.findViewById(R.id.accountSheetClose).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /** 详情抽屉里「同步数据」：POST /account/{id}/sync-stats，成功后刷新列表。 */
    private void syncStats(BottomSheetDialog dialog, MaterialButton sync, long id) {
        // Disabling the button blocks repeat taps while the request is in flight. Only onError
        // re-enables it, because success closes the sheet.
        sync.setEnabled(false);
        sync.setText("同步中…");
        Api.post("/account/" + id + "/sync-stats", new HashMap<>(), Object.class,
                new Api.Callback<Object>() {
                    @Override public void onSuccess(Object data) {
                        // Unlike load, this checks no request sequence. It only needs the fragment
                        // to still have a view before it shows a toast or calls load.
                        if (!isAdded() || getView() == null) return;
                        // A non-blank String body from the server is shown as is. Any other
                        // payload falls back to the fixed notice.
                        String msg = data instanceof String && !((String) data).trim().isEmpty()
                                ? (String) data : "已开始同步，完成后自动刷新";
                        Ui.toast(requireContext(), msg);
                        dialog.dismiss();
                        // A full list reload follows so that the list can reflect the sync the
                        // server started.
                        load();
                    }

                    @Override public void onError(String message, int code) {
                        if (!isAdded() || getView() == null) return;
                        sync.setEnabled(true);
                        sync.setText("同步数据");
                        Ui.toast(requireContext(), Fmt.safe(message, "同步失败，请稍后再试"));
                    }
                });
    }

    /** 「全部刷新」：POST /account/refresh-all，成功后刷新列表。 */
    private void refreshAll() {
        // refreshingAll blocks repeat submits until a callback calls resetRefreshButton.
        if (!isAdded() || getView() == null || refreshingAll) return;
        refreshingAll = true;
        if (refreshAllButton != null) {
            refreshAllButton.setEnabled(false);
            refreshAllButton.setText("刷新中…");
        }
        Api.post("/account/refresh-all", new HashMap<>(), Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object data) {
                if (!isAdded() || getView() == null) return;
                // Reset before load, so the button is usable again even though the list reload is
                // a separate request.
                resetRefreshButton();
                String msg = data instanceof String && !((String) data).trim().isEmpty()
                        ? (String) data : "已开始校验并同步账号";
                Ui.toast(requireContext(), msg);
                load();
            }

            @Override public void onError(String message, int code) {
                // If the view died first, the button is not reset here. onDestroyView already
                // cleared refreshingAll and nulled the button.
                if (!isAdded() || getView() == null) return;
                resetRefreshButton();
                Ui.toast(requireContext(), Fmt.safe(message, "刷新失败，请稍后再试"));
            }
        });
    }

    private void resetRefreshButton() {
        refreshingAll = false;
        if (refreshAllButton != null) {
            refreshAllButton.setEnabled(true);
            refreshAllButton.setText("全部刷新");
        }
    }

    /** 「绑定账号」：先拉 /account/onboard-status 平台列表，有数据则弹窗展示，
     *  失败/空则直接打开网页绑定。 */
    private void startBind() {
        if (!isAdded() || getView() == null) return;
        // There is no in-flight guard here, so quick repeated taps can start several requests, and
        // each one opens its own sheet or page.
        Api.get("/account/onboard-status", new TypeToken<OnboardStatus>() {}.getType(),
                new Api.Callback<OnboardStatus>() {
                    @Override public void onSuccess(OnboardStatus data) {
                        if (!isAdded() || getView() == null) return;
                        // Only a non-empty platform list is worth a sheet. A null body, a missing
                        // list or an empty list go to the web bind page instead.
                        if (data != null && data.list != null && !data.list.isEmpty()) {
                            showBindSheet(data);
                        } else {
                            openBindWeb();
                        }
                    }

                    @Override public void onError(String message, int code) {
                        if (!isAdded() || getView() == null) return;
                        // On failure the sheet is skipped and no toast is shown, so binding still
                        // works through the web page.
                        openBindWeb();
                    }
                });
    }

    /** 绑定引导弹窗：统计条 + 可绑平台 chip 行（至多 16）+ 网页绑定按钮。 */
    private void showBindSheet(OnboardStatus data) {
        if (!isAdded() || getView() == null) return;
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.account_sheet_bind, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> {
            View bs = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) bs.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        // Missing counts are derived. Example: total and registrable absent, 12 list entries,
        // joined 4 gives total 12 and registrable 8. Null list entries still count toward size.
        int total = data.total == null ? data.list.size() : data.total;
        int joined = data.joined == null ? 0 : data.joined;
        // Math.max keeps the derived value at zero or above when joined exceeds total.
        int registrable = data.registrable == null ? Math.max(0, total - joined) : data.registrable;

        TextView summary = sheet.findViewById(R.id.accountBindSummary);
        summary.setText(total + " 个平台 · 已开通 " + joined + " 个 · 可开通 " + registrable + " 个");
        summary.setVisibility(View.VISIBLE);

        LinearLayout row = sheet.findViewById(R.id.accountBindPlatformRow);
        View scroll = sheet.findViewById(R.id.accountBindScroll);
        row.removeAllViews();
        int shown = 0;
        int enableNow = 0;
        for (OnboardPlatform p : data.list) {
            if (p == null) continue;
            // A platform counts as bindable only when bindable is TRUE and registered is not TRUE.
            // A null value is treated as false for bindable and as not registered.
            boolean canBind = Boolean.TRUE.equals(p.bindable) && !Boolean.TRUE.equals(p.registered);
            if (!canBind) continue;
            // enableNow counts every bindable platform, while only the first 16 get chips.
            // Example: 20 bindable give 16 chips and a hint saying 20.
            enableNow++;
            if (shown < 16) {
                row.addView(platformChip(p, true));
                shown++;
            }
        }
        // When nothing can be bound now, the first 16 non-null platforms are shown with the
        // unselected style and their engine note, so the sheet is not blank.
        if (shown == 0) {
            // 没有可立即绑定的平台时，展示前 16 个平台及开通提示。
            for (OnboardPlatform p : data.list) {
                if (p == null || shown >= 16) continue;
                row.addView(platformChip(p, false));
                shown++;
            }
        }
        // The chip scroller is hidden only when the list held nothing but nulls.
        scroll.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);

        TextView hint = sheet.findViewById(R.id.accountBindHint);
        hint.setText(enableNow > 0
                ? "现在可绑定 " + enableNow + " 个平台；扫码或授权请在网页完成，绑定成功后回到本页下拉刷新。"
                : "当前没有可立即绑定的平台，可到网页查看开通指引与材料清单。");

        MaterialButton go = sheet.findViewById(R.id.accountBindGo);
        go.setOnClickListener(v -> {
            dialog.dismiss();
            openBindWeb();
        });
        sheet.findViewById(R.id.accountBindClose).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /** 弹窗里的平台 chip：可绑→选中样式；否则追加引擎说明（默认「即将开放」）。 */
    private TextView platformChip(OnboardPlatform p, boolean bindable) {
        TextView chip = new TextView(requireContext());
        // The name falls back from platformName to platformCode to a fixed text.
        String name = Fmt.safe(p.platformName, Fmt.safe(p.platformCode, "平台"));
        chip.setText(bindable ? name : name + " · " + Fmt.safe(p.engineText, "即将开放"));
        chip.setTextSize(12);
        chip.setGravity(Gravity.CENTER);
        int padH = Ui.dp(requireContext(), 10);
        int padV = Ui.dp(requireContext(), 6);
        chip.setPadding(padH, padV, padH, padV);
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setTextColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(),
                R.color.task_chip_text));
        chip.setSelected(bindable);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(Ui.dp(requireContext(), 8));
        chip.setLayoutParams(lp);
        return chip;
    }

    /** 打开网页绑定页。 */
    private void openBindWeb() {
        // Guards against calls from callbacks that arrive after the fragment lost its view, since
        // requireContext would throw when it is detached.
        if (!isAdded() || getView() == null) return;
        WebActivity.open(requireContext(), "https://web.example/accounts", "绑定账号");
    }

    /**
     * Only 1 and 2 have their own text. Null and every other value read as not logged in.
     */
    private static String loginLabel(AccountItem a) {
        if (a.loginStatus == null) return "未登录";
        if (a.loginStatus == 1) return "已登录";
        if (a.loginStatus == 2) return "登录已失效，需重新登录";
        return "未登录";
    }

    private static String syncText(AccountItem a) {
        // lastSyncAt is preferred and statSyncTime is used only when it is blank. If both are
        // blank the text is 「未同步」 instead of a relative time.
        String time = a.lastSyncAt == null || a.lastSyncAt.trim().isEmpty() ? a.statSyncTime : a.lastSyncAt;
        if (time == null || time.trim().isEmpty()) return "未同步";
        return Fmt.timeAgo(time);
    }

    /**
     * Returns the first argument that is not blank, unchanged and not trimmed. Returns "" when
     * both are blank so that callers can test isEmpty without a null check.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a;
        if (b != null && !b.trim().isEmpty()) return b;
        return "";
    }

    /** GET /account/onboard-status 响应。 */
    private static class OnboardStatus {
        Integer total;
        Integer joined;
        Integer registrable;
        List<OnboardPlatform> list;
    }

    /**
     * One onboarding entry. registered and bindable are Boolean so that an absent value can be
     * told from false; showBindSheet treats absent as not bindable and not registered.
     */
    private static class OnboardPlatform {
        String platformCode;
        String platformName;
        String engineText;
        Boolean registered;
        Boolean bindable;
        String statusText;
    }

    @Override
    public void onDestroyView() {
        // Views are released after super so that the fragment holds no references to a destroyed
        // hierarchy. adapter being null then makes later loads and filters return early.
        super.onDestroyView();
        // 使在途请求的回调失效。
        requestSeq++;
        loading = false;
        // Cleared so that the refresh button of a later view is not locked by a request begun on
        // this one.
        refreshingAll = false;
        swipe = null;
        list = null;
        progress = null;
        chipRow = null;
        emptyBox = null;
        emptyTitle = null;
        emptyDesc = null;
        errorBox = null;
        errorText = null;
        totalView = null;
        onlineView = null;
        offlineView = null;
        statNote = null;
        refreshAllButton = null;
        bindButton = null;
        adapter = null;
    }
}
