/*
 * Shows the user's notices as a paged list that can be filtered by category, refreshed by pulling,
 * and extended by scrolling. Chips set `category` and restart from page 1. load sends a request
 * for one page of 20, and its callback either replaces or appends rows, reloads the unread map,
 * and then recomputes hasMore and the empty state. requestSeq links each callback to the request
 * that sent it, so only the newest response changes state. Tapping a row marks it read locally and
 * on the server, updates the counts and the host badge, and opens a bottom sheet that may link to
 * a web page.
 */
package com.calsavex.app.ui.msg;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.model.NoticeItem;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgFragment extends Fragment {

    /** 分类筛选：与选项卡顺序一致 */
    private static final String[][] CATEGORIES = {
        {"全部", ""}, {"系统", "system"}, {"内容", "content"}, {"账号", "account"}, {"数据", "data"},
    };

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ProgressBar progress;
    private LinearLayout chipRow, emptyBox, errorBox;
    private TextView emptyTitle, emptyDesc, errorText;

    private MsgAdapter adapter;
    private final List<Chip> chips = new ArrayList<>();
    /**
     * Per-category unread counts, keyed by server category: replaced by each page response and
     * decremented locally when an unread row is tapped.
     */
    private final Map<String, Integer> unread = new HashMap<>();

    /**
     * Current filter; "" means all. It is compared with each chip's category to pick the selected
     * chip.
     */
    private String category = "";
    /**
     * The last page that loaded successfully; scrolling asks for page + 1.
     */
    private int page = 1;
    /**
     * loading is true while a request is in flight and blocks scroll loads but not resets; hasMore
     * stays false until a response shows more rows exist.
     */
    private boolean loading, hasMore;
    /** 请求代次：每次请求递增，回调仅认当前代，旧回调直接丢弃，避免多个翻页串扰 */
    private int requestSeq;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        swipe = v.findViewById(R.id.msgSwipe);
        list = v.findViewById(R.id.msgList);
        progress = v.findViewById(R.id.msgProgress);
        chipRow = v.findViewById(R.id.msgChipRow);
        emptyBox = v.findViewById(R.id.msgEmpty);
        emptyTitle = v.findViewById(R.id.msgEmptyTitle);
        emptyDesc = v.findViewById(R.id.msgEmptyDesc);
        errorBox = v.findViewById(R.id.msgError);
        errorText = v.findViewById(R.id.msgErrorText);

        // Row taps go to handleClick with the adapter position and the item.
        adapter = new MsgAdapter(this::handleClick);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls over a non-empty list can fetch more, and never while a
                // request is in flight.
                if (dy <= 0 || loading || !hasMore || adapter.getItemCount() == 0) return;
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) return;
                int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                // Fires when the last visible row is within three of the end: with 20 rows, index
                // 17 or higher asks for the next page.
                if (last >= adapter.getItemCount() - 3) load(page + 1, false);
            }
        });

        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        // A refresh keeps the current rows on screen until the response replaces them, so no
        // progress bar is shown here.
        swipe.setOnRefreshListener(() -> load(1, true));

        v.findViewById(R.id.msgReadAll).setOnClickListener(x -> confirmReadAll());
        v.findViewById(R.id.btnMsgRetry).setOnClickListener(x -> reloadFromStart());

        // Must run before buildChips: it empties the chips list so that a rebuild does not add
        // duplicates, and it sets category to "" so the all chip is selected.
        resetState();
        buildChips();
        load(1, true);
    }

    /**
     * 重置会话状态并递增 requestSeq，
     * 使旧的在途请求回调因 requestSeq 不匹配而被丢弃，不会污染新列表。
     */
    private void resetState() {
        category = "";
        page = 1;
        loading = false;
        hasMore = false;
        unread.clear();
        chips.clear();
        requestSeq++;
    }

    // ================= 分类 Chip =================

    private void buildChips() {
        chipRow.removeAllViews();
        for (String[] c : CATEGORIES) {
            String label = c[0];
            String cat = c[1];

            TextView chip = new TextView(requireContext());
            chip.setText(label);
            chip.setTextSize(13);
            chip.setGravity(Gravity.CENTER);
            int hPad = Ui.dp(requireContext(), 10);
            int vPad = Ui.dp(requireContext(), 7);
            chip.setPadding(hPad, vPad, hPad, vPad);
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.msg_chip_text));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(requireContext(), 8));
            chip.setLayoutParams(lp);

            // Tapping the chip that is already selected does nothing; any other chip clears the
            // list and loads page 1 of that category.
            chip.setOnClickListener(x -> {
                if (cat.equals(category)) return;
                category = cat;
                selectChip();
                reloadFromStart();
            });

            chipRow.addView(chip);
            chips.add(new Chip(chip, label, cat));
        }
        // Runs once all chips exist, so exactly the chip for the current category is selected.
        selectChip();
        updateChips();
    }

    private void selectChip() {
        for (Chip c : chips) c.view.setSelected(c.category.equals(category));
    }

    /** 只更新文字，选中态统一由 selectChip() 设置 */
    private void updateChips() {
        for (Chip c : chips) {
            c.view.setText(c.label);
        }
    }

    /**
     * Empties the rows first, so load shows the progress bar and a failure fills the error box
     * instead of showing a toast.
     */
    private void reloadFromStart() {
        if (adapter != null) adapter.setItems(null);
        if (emptyBox != null) emptyBox.setVisibility(View.GONE);
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        load(1, true);
    }

    // ================= 加载 =================

    private void load(int targetPage, boolean reset) {
        if (!isAdded() || getView() == null || adapter == null) return;
        // A reset always proceeds, even mid-flight: the sequence bump below makes the earlier
        // callback be ignored. A page load that arrives during a request is dropped.
        if (!reset && loading) return;
        // 翻页请求和刷新/切分类请求，都只认各自发出时的代次，回调与当前代不符即丢弃
        final int seq = ++requestSeq;
        loading = true;
        // Stops scroll-triggered page loads until the reset response sets hasMore again.
        if (reset) {
            page = 1;
            hasMore = false;
        }
        errorBox.setVisibility(View.GONE);
        // The progress bar appears only for a reset of an empty list; otherwise the swipe
        // indicator or the current rows stay visible.
        if (reset && adapter.getItemCount() == 0) progress.setVisibility(View.VISIBLE);

        Type type = new TypeToken<MsgPage>() {}.getType();
        // With the all category the parameter is sent with an empty value.
        String url = "/notify/list?category=" + category + "&page=" + targetPage + "&size=20";
        Api.get(url, type, new Api.Callback<MsgPage>() {
            @Override
            public void onSuccess(MsgPage data) {
                // Ignores responses for a destroyed view or for a request that a newer one has
                // replaced.
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);

                // A null body is treated as no rows: a reset then empties the list and an append
                // adds nothing.
                List<NoticeItem> rows = data == null ? null : data.rows;
                if (reset) adapter.setItems(rows);
                else adapter.addItems(rows);

                unread.clear();
                if (data != null && data.unread != null) unread.putAll(data.unread);
                updateChips();

                // page advances only on success, so after a failed page load the next scroll asks
                // for the same page again.
                page = targetPage;
                int loaded = adapter.getItemCount();
                // For total 45, having 40 rows after page 2 leaves hasMore true; when page 3
                // brings the count to 45 it becomes false. A null body gives false.
                hasMore = data != null && data.total > loaded;
                updateEmpty();
            }

            @Override
            public void onError(String message, int httpCode) {
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                String msg = Fmt.safe(message, "加载失败，请稍后重试");
                // With no rows the error takes the box in place of the list; with rows already
                // loaded they stay and a toast reports the failure.
                if (adapter.getItemCount() == 0) {
                    emptyBox.setVisibility(View.GONE);
                    errorText.setText(msg);
                    errorBox.setVisibility(View.VISIBLE);
                } else {
                    Ui.toast(requireContext(), msg);
                }
            }
        });
    }

    private void updateEmpty() {
        if (adapter == null || emptyBox == null) return;
        boolean empty = adapter.getItemCount() == 0;
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;
        // The empty message depends on whether a category filter is active.
        if (category.isEmpty()) {
            emptyTitle.setText("还没有消息");
            emptyDesc.setText("系统通知、内容与账号动态会出现在这里");
        } else {
            emptyTitle.setText("暂无该分类的消息");
            emptyDesc.setText("切换分类看看其他消息");
        }
    }

    // ================= 点击 / 已读 =================

    private void handleClick(int position, NoticeItem item) {
        if (item == null) return;
        // Only unread rows go down the read path, and the detail sheet opens either way. The flag
        // is set before notifyItemChanged so that the rebind sees the read state.
        if (item.unread()) {
            item.readFlag = Boolean.TRUE;          // 乐观置已读（本地）
            markRead(item);
            if (adapter != null && position != RecyclerView.NO_POSITION) {
                adapter.notifyItemChanged(position);
            }
            Integer n = unread.get(item.category);
            // The count only goes down while it is above zero, and a category missing from the map
            // is left as it is.
            if (n != null && n > 0) unread.put(item.category, n - 1);
            updateChips();
        }
        showDetail(item);
    }

    /** POST /notify/read  body:{id}
     *  注意：乐观已读不做失败回滚，失败时仅提示。 */
    private void markRead(@NonNull NoticeItem item) {
        // With no id no request is sent, but the row is already shown as read locally.
        if (item.id == null) return;
        Map<String, Object> body = new HashMap<>();
        body.put("id", item.id);
        Api.post("/notify/read", body, Object.class, new Api.Callback<Object>() {
            @Override
            public void onSuccess(Object data) { refreshBadge(); /* 已在 handleClick 乐观置为已读；角标等服务端记下已读后再刷新 */ }

            @Override
            public void onError(String message, int httpCode) {
                if (!isAdded()) return;
                Ui.toast(requireContext(), Fmt.safe(message, "标记已读失败"));
            }
        });
    }

    private void confirmReadAll() {
        // Asks for confirmation before calling readAll, since it changes every notice at once.
        new MaterialAlertDialogBuilder(requireContext())
            .setTitle("全部标为已读")
            .setMessage("确定将全部消息标记为已读吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认", (d, w) -> readAll())
            .show();
    }

    /** POST /notify/read-all  body:{} */
    private void readAll() {
        Api.post("/notify/read-all", new HashMap<>(), Object.class, new Api.Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                if (!isAdded() || getView() == null) return;
                Ui.toast(requireContext(), "已全部标记为已读");
                // Clears the counts locally, then reloads from page 1 so the rows come back in
                // their read state.
                unread.clear();
                updateChips();
                reloadFromStart();   // 刷新列表，把「未读」标签清掉
                refreshBadge();
            }

            @Override
            public void onError(String message, int httpCode) {
                if (!isAdded()) return;
                Ui.toast(requireContext(), Fmt.safe(message, "操作失败，请稍后再试"));
            }
        });
    }

    private void refreshBadge() {
        // The badge is refreshed only when the host is a MainActivity.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).refreshBadge();
    }

    // ================= 详情 =================

    private void showDetail(@Nullable NoticeItem item) {
        if (!isAdded() || item == null) return;

        // Inflated with no parent because the dialog supplies the container when setContentView
        // runs.
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_msg_detail, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);

        // show() 后底板容器才入树，onShow 里取 R.id.design_bottom_sheet，
        // 仅设 background，换上 msg_sheet_bg。
        dialog.setOnShowListener(di -> {
            View bottomSheet = dialog.findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(R.drawable.msg_sheet_bg);
            }
        });

        TextView cat = sheet.findViewById(R.id.msgSheetCategory);
        String meta = Fmt.timeAgo(item.createdAt);
        // If the relative time is empty, only the category label is shown; otherwise it is "label
        // · time".
        cat.setText(meta.isEmpty() ? item.categoryLabel() : item.categoryLabel() + " · " + meta);
        ((TextView) sheet.findViewById(R.id.msgSheetTitle)).setText(Fmt.safe(item.title, "消息通知"));
        TextView content = sheet.findViewById(R.id.msgSheetContent);
        content.setText(Fmt.safe(item.content, "暂无内容"));

        // 长文可滚动：布局完成后读 content 高度，若超过约 0.42 屏高，
        // 把 scroll 容器固定为该上限；否则保持原高度。
        final ScrollView scroll = sheet.findViewById(R.id.msgSheetScroll);
        // Posted so it runs after layout, when getHeight is real. On a 2000 px screen the cap is
        // 840 px; shorter content keeps the height from the layout.
        content.post(() -> {
            int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.42f);
            if (content.getHeight() > maxH) {
                ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                lp.height = maxH;
                scroll.setLayoutParams(lp);
            }
        });

        MaterialButton btnDetail = sheet.findViewById(R.id.btnMsgDetail);
        String detailUrl = detailUrl(item);
        // The button is shown and wired only when a target URL exists; otherwise it keeps its
        // visibility from the layout.
        if (detailUrl != null) {
            btnDetail.setVisibility(View.VISIBLE);
            btnDetail.setOnClickListener(x -> {
                dialog.dismiss();
                WebActivity.open(requireContext(), detailUrl, "消息详情");
            });
        }
        sheet.findViewById(R.id.btnMsgClose).setOnClickListener(x -> dialog.dismiss());
        dialog.show();
    }

    /** 按 refType 拼接详情页地址，无法跳转时返回 null。 */
    @Nullable
    private static String detailUrl(@NonNull NoticeItem item) {
        // A missing refType or refId, or an unknown refType, gives null, which hides the detail
        // button.
        if (item.refType == null || item.refId == null) return null;
        switch (item.refType) {
            case "content":
                return "https://web.example/content?id=" + item.refId;
            case "task":
                return "https://web.example/publish?taskId=" + item.refId;
            case "account":
                return "https://web.example/accounts?id=" + item.refId;
            case "feedback":
                return "https://web.example/feedback?fb=" + item.refId;
            default:
                return null;
        }
    }

    // ================= 数据类型 =================

    private static class Chip {
        /**
         * The label is kept so updateChips can set the chip text again without reading the view.
         */
        final TextView view;
        final String label;
        final String category;

        Chip(TextView view, String label, String category) {
            this.view = view;
            this.label = label;
            this.category = category;
        }
    }

    /**
     * Gson shape of the list response: total counts rows across all pages, unread holds counts per
     * category, and rows is the current page.
     */
    private static class MsgPage {
        int total;
        Map<String, Integer> unread;
        List<NoticeItem> rows;
    }

    @Override
    public void onDestroyView() {
        // With these cleared, load and any late callbacks return at their guards and do not touch
        // views that no longer exist.
        super.onDestroyView();
        swipe = null;
        list = null;
        progress = null;
        chipRow = null;
        emptyBox = null;
        emptyTitle = null;
        emptyDesc = null;
        errorBox = null;
        errorText = null;
        adapter = null;
    }
}
