/*
 * Shows the user's generated content as a paged, filterable list, and lets them preview,
 * duplicate-check, delete or request new items through bottom sheets. Every list fetch goes
 * through load, which stamps each request with a sequence number so that only the newest reply
 * touches the screen. Filter chips, retry, delete and generate all go through reloadFromStart, and
 * pull-to-refresh calls load(1, true) directly; both replace the list from page 1, while scrolling
 * near the end appends the next page. Views are bound in onViewCreated and nulled in
 * onDestroyView, so every asynchronous callback first checks that the fragment is attached and its
 * view exists.
 */
package com.calsavex.app.ui.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.model.ContentItem;
import com.calsavex.app.model.ContentPage;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的内容：AI 生成的内容列表（含「草稿」等状态筛选），
 * 下拉刷新 + 滚动到底加载；点条目开底部抽屉预览正文 + 查重 + 去发布/删除；
 * 「写文章」按钮开底部抽屉（主题+关键词+风格 → /content/generate）。
 */
public class ContentFragment extends Fragment {

    /**
     * Labels here and the server values below are parallel arrays matched by index; buildChips
     * pairs them, so both must keep the same length and order, and index 0 with the empty value is
     * the unfiltered choice.
     */
    private static final String[] STATUS_LABELS = {"全部", "草稿", "已确认", "已发布", "生成中", "失败"};
    private static final String[] STATUS_VALUES = {"", "draft", "confirmed", "published", "pending", "rejected"};
    /**
     * Writing styles offered in the create sheet; the chosen label text itself, not an index, is
     * sent as the style field, and the first entry is preselected.
     */
    private static final String[] STYLE_LABELS = {"专业可信", "通俗易懂", "案例故事", "轻松口语"};

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ProgressBar progress;

    private LinearLayout chipRow;

    private LinearLayout emptyBox;
    private TextView emptyTitle;
    private TextView emptyDesc;

    private LinearLayout errorBox;
    private TextView errorText;

    /**
     * Created in onViewCreated with openDetail as its click handler and nulled in onDestroyView;
     * several methods test it for null to tell whether the view is still alive.
     */
    private ContentAdapter adapter;

    // 当前筛选状态（""=全部）
    private String status = "";
    // 当前已加载页码 + 是否还有更多
    private int page = 1;
    /**
     * Set only from a successful reply; while false the scroll listener requests no further pages.
     */
    private boolean hasMore;
    // 请求序号，防筛选切换或刷新时旧请求回来覆盖界面
    private int requestSeq;
    // 加载锁：加载中不再触发滚动加载
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment machinery.
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // All view lookups happen here and are cleared in onDestroyView, so these fields are valid
        // only between the two callbacks.
        swipe = v.findViewById(R.id.contentSwipe);
        list = v.findViewById(R.id.contentList);
        progress = v.findViewById(R.id.contentProgress);
        chipRow = v.findViewById(R.id.contentChipRow);
        emptyBox = v.findViewById(R.id.contentEmpty);
        emptyTitle = v.findViewById(R.id.contentEmptyTitle);
        emptyDesc = v.findViewById(R.id.contentEmptyDesc);
        errorBox = v.findViewById(R.id.contentError);
        errorText = v.findViewById(R.id.contentErrorText);

        // --- 条目列表 ---
        adapter = new ContentAdapter(this::openDetail);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        // 滚动到底预加载下一页
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can reveal the end of the list; upward moves and layout
                // passes with dy of 0 are ignored.
                if (dy <= 0) return;
                // Skips while a fetch is in flight, when the last reply reported no further pages,
                // or when nothing is loaded yet, so an empty list never pages.
                if (loading || !hasMore || adapter.getItemCount() == 0) return;
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) return;
                int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                // Prefetches when the last visible position is within the final three rows: with
                // 20 items loaded, index 17 or later triggers a request for page + 1.
                if (last >= adapter.getItemCount() - 3) {
                    load(page + 1, false);
                }
            }
        });

        // --- 下拉刷新 ---
        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        // A refresh replaces the list from page 1 but keeps the old rows visible until the reply
        // arrives, since load shows the spinner only when the adapter is empty.
        swipe.setOnRefreshListener(() -> load(1, true));

        // 错误态
        v.findViewById(R.id.contentErrorRetry).setOnClickListener(x -> reloadFromStart());

        // 「写文章」按钮开底部抽屉
        v.findViewById(R.id.contentCreate).setOnClickListener(x -> showCreate());

        // 初始化筛选状态 + 筛选条
        resetState();
        // Chips are built after resetState so selectChip marks the 全部 chip, whose empty value
        // matches the reset status.
        buildChips();
        // 首次进入
        load(1, true);
    }

    // ------------------- 筛选 & 空态 -------------------

    /** 重置筛选状态到「全部」，首次进入时调用。 */
    private void resetState() {
        status = "";
        page = 1;
        loading = false;
        hasMore = false;
        // Bumping the sequence makes any reply still in flight from an earlier request be ignored.
        requestSeq++;
    }

    /** 按配置生成筛选小药丸，点击切换状态。 */
    private void buildChips() {
        chipRow.removeAllViews();
        for (int i = 0; i < STATUS_VALUES.length; i++) {
            // Copied into a final local so each click handler compares against its own status
            // value.
            final String value = STATUS_VALUES[i];
            TextView tv = new TextView(requireContext());
            tv.setText(STATUS_LABELS[i]);
            tv.setTextSize(13);
            tv.setGravity(android.view.Gravity.CENTER);
            int hp = Ui.dp(requireContext(), 14);
            int vp = Ui.dp(requireContext(), 7);
            tv.setPadding(hp, vp, hp, vp);
            // 复用 bg_chip；选中态色阶交给 selected color selector（task_chip_text）
            tv.setBackgroundResource(R.drawable.bg_chip);
            tv.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.task_chip_text));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(requireContext(), 8));
            tv.setLayoutParams(lp);
            // The status value is kept as the view tag so selectChip can find the matching chip
            // without a separate list.
            tv.setTag(value);
            tv.setOnClickListener(x -> {
                // Tapping the already active chip does nothing, avoiding a needless reload.
                if (value.equals(status)) return;
                status = value;
                selectChip();
                reloadFromStart();
            });
            chipRow.addView(tv);
        }
        selectChip();
    }

    /** 选中态：按 tag 反查当前状态值。 */
    private void selectChip() {
        if (chipRow == null) return;
        for (int i = 0; i < chipRow.getChildCount(); i++) {
            View c = chipRow.getChildAt(i);
            Object tag = c.getTag();
            // The instanceof check skips children whose tag is not a string; at most one chip
            // matches because the values are distinct.
            c.setSelected(tag instanceof String && tag.equals(status));
        }
    }

    /** 清空列表→隐藏空/错态→从第 1 页重新拉取（用于筛选切换 / 重试 / 删除或生成后刷新）。 */
    private void reloadFromStart() {
        // Clearing the rows first makes load treat this as a fresh start and show the central
        // spinner instead of stale rows.
        if (adapter != null) adapter.setItems(null);
        if (emptyBox != null) emptyBox.setVisibility(View.GONE);
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        load(1, true);
    }

    /** 拉取指定页；replace=true 时替换列表（首次/切状态/刷新），否则追加（滚动加载）。 */
    private void load(int reqPage, boolean replace) {
        if (!isAdded() || getView() == null || adapter == null) return;
        // Appends are dropped while any request is running, but a replacing load always proceeds;
        // its new sequence number makes the older reply be discarded when it returns.
        if (!replace && loading) return;
        // Each request captures its own number; callbacks compare it with requestSeq so a reply
        // from an earlier filter, page or refresh is thrown away.
        final int seq = ++requestSeq;
        loading = true;
        if (replace) {
            // A replacing load resets paging at once, so the scroll listener cannot ask for a
            // later page of the old list while page 1 of the new one is pending.
            page = 1;
            hasMore = false;
        }

        errorBox.setVisibility(View.GONE);
        // 首次进入且无旧数据时转圈；刷新/追加不挡主界面
        if (replace && adapter.getItemCount() == 0) {
            progress.setVisibility(View.VISIBLE);
        }

        // Pages are requested 20 at a time, and the status parameter is sent even when empty,
        // which is what the 全部 chip sends.
        String url = "/content/my?page=" + reqPage + "&size=20&status=" + status;
        Type t = new TypeToken<ContentPage>() {
        }.getType();
        Api.get(url, t, new Api.Callback<ContentPage>() {
            @Override
            public void onSuccess(ContentPage data) {
                // Stale replies return before touching loading, because the newer request that
                // replaced them owns the flag and will clear it.
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);

                // A null reply yields null records, which are handed to the adapter unchanged.
                List<ContentItem> records = data == null ? null : data.records;
                if (replace) {
                    adapter.setItems(records);
                } else {
                    adapter.addItems(records);
                }
                // hasMore：按实际返回页计算（以 data.current 为准）
                if (data != null) {
                    // Trusts the page number the server reports over the one requested, falling
                    // back to reqPage when current is 0. Example: current 2 of pages 5 gives page
                    // 2 and hasMore true; current 5 of 5 gives hasMore false.
                    page = (int) (data.current > 0 ? data.current : reqPage);
                    hasMore = data.current > 0 && data.current < data.pages;
                } else {
                    // With no reply body there is no paging information, so further scroll loads
                    // are stopped.
                    page = reqPage;
                    hasMore = false;
                }
                updateEmpty();
            }

            @Override
            public void onError(String message, int code) {
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                String text = Fmt.safe(message, "加载失败，请稍后重试");
                // A failure on an empty list shows the full error panel with its retry button;
                // with rows already shown only a toast appears, so the existing content stays
                // usable.
                if (adapter.getItemCount() == 0) {
                    emptyBox.setVisibility(View.GONE);
                    errorText.setText(text);
                    errorBox.setVisibility(View.VISIBLE);
                } else {
                    Ui.toast(requireContext(), text);
                }
            }
        });
    }

    /** 依数据条数显隐空态，并按是否带筛选切换引导文案。 */
    private void updateEmpty() {
        if (adapter == null || emptyBox == null) return;
        boolean empty = adapter.getItemCount() == 0;
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;
        // The empty message depends on whether a filter is active: with none it suggests writing a
        // first article, otherwise switching filters.
        if (status.isEmpty()) {
            emptyTitle.setText("还没有内容");
            emptyDesc.setText("点右上角「写文章」让 AI 帮你生成第一篇");
        } else {
            emptyTitle.setText("暂无该状态的内容");
            emptyDesc.setText("切换筛选条件看看其他内容");
        }
    }

    // ------------------- 预览抽屉 -------------------

    /** 点条目：拉正文 body 在底部抽屉预览；若为草稿/已确认，调 duplicate-check 显示查重结果。 */
    private void openDetail(ContentItem it) {
        // The id is needed for the detail, duplicate and delete calls and is unboxed to a long for
        // deleteContent, so items without one are ignored.
        if (!isAdded() || it == null || it.id == null) return;

        View sheetView = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_content_detail, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheetView);
        // The sheet container is looked up once the dialog shows and left with its default
        // background if it is not found.
        dialog.setOnShowListener(d -> {
            View bs = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) bs.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        TextView titleView = sheetView.findViewById(R.id.contentSheetTitle);
        TextView metaView = sheetView.findViewById(R.id.contentSheetMeta);
        TextView bodyView = sheetView.findViewById(R.id.contentSheetBody);
        TextView dupView = sheetView.findViewById(R.id.contentSheetDup);
        MaterialButton publish = sheetView.findViewById(R.id.contentSheetPublish);
        MaterialButton delete = sheetView.findViewById(R.id.contentSheetDelete);
        MaterialButton close = sheetView.findViewById(R.id.contentSheetClose);

        // 先用点击传入的摘要填充骨架，弹出更顺手
        titleView.setText(Fmt.safe(it.title, "未命名内容"));
        metaView.setText(it.statusLabel() + " · " + it.metaText());
        metaView.setTextColor(it.statusColor());
        bodyView.setText("正在加载正文…");

        close.setOnClickListener(x -> dialog.dismiss());
        publish.setOnClickListener(x -> {
            dialog.dismiss();
            // Publishing happens in the web page, with the content id passed as a query parameter;
            // the sheet is dismissed first.
            WebActivity.open(requireContext(),
                    "https://ai.content.example/publish?contentId=" + it.id, "发布中心");
        });
        delete.setOnClickListener(x -> deleteContent(dialog, delete, it.id));

        // 拉详情拿正文 body
        Type dt = new TypeToken<ContentItem>() {
        }.getType();
        Api.get("/content/detail/" + it.id, dt, new Api.Callback<ContentItem>() {
            @Override
            public void onSuccess(ContentItem detail) {
                if (!isAdded() || getView() == null) return;
                // If the detail reply is empty, the summary item passed in is reused so title and
                // status stay filled.
                ContentItem d = detail != null ? detail : it;
                titleView.setText(Fmt.safe(d.title, "未命名内容"));
                metaView.setText(d.statusLabel() + " · " + d.metaText());
                metaView.setTextColor(d.statusColor());
                String bodyHtml = Fmt.safe(d.body, "");
                if (bodyHtml.isEmpty()) {
                    bodyView.setText("（暂无正文）");
                } else {
                    // The body is HTML and is rendered as styled text; legacy mode separates block
                    // elements with blank lines.
                    bodyView.setText(android.text.Html.fromHtml(bodyHtml, android.text.Html.FROM_HTML_MODE_LEGACY));
                }
                // 草稿/已确认才做查重
                if ("draft".equals(d.status) || "confirmed".equals(d.status)) {
                    // The status and id come from the detail reply when present, so the check
                    // follows the item's latest state; checkDuplicate ignores a null id.
                    checkDuplicate(d.id, dupView);
                }
            }

            @Override
            public void onError(String message, int code) {
                if (!isAdded() || getView() == null) return;
                // 详情失败时退回到列表摘要
                String body = Fmt.safe(it.body, "");
                // When the list summary also has no body, a failure message replaces the loading
                // text; otherwise the summary HTML is rendered instead.
                bodyView.setText(body.isEmpty() ? "正文加载失败，请稍后重试"
                        : android.text.Html.fromHtml(body, android.text.Html.FROM_HTML_MODE_LEGACY));
            }
        });

        dialog.show();
    }

    /** 查重提示。返回空或查重失败不打扰，有命中才显示（最多列出前两条）。 */
    private void checkDuplicate(Long contentId, TextView dupView) {
        // dupView is made visible only in the success path below; empty results and errors leave
        // it untouched.
        if (contentId == null) return;
        Type dt = new TypeToken<List<DupHit>>() {
        }.getType();
        Api.get("/content/duplicate-check/" + contentId, dt, new Api.Callback<List<DupHit>>() {
            @Override
            public void onSuccess(List<DupHit> data) {
                if (!isAdded() || dupView == null) return;
                if (data == null || data.isEmpty()) return;
                StringBuilder sb = new StringBuilder("查重提示：");
                // At most two hits are named. Example: three hits whose first two have
                // similarities 91.6 and 80.2 read 《A》相似度 92%；《B》相似度 80% 等 3 篇, followed by the
                // warning sentence.
                int n = Math.min(data.size(), 2);
                for (int i = 0; i < n; i++) {
                    DupHit d = data.get(i);
                    if (i > 0) sb.append("；");
                    sb.append("《").append(Fmt.safe(d.title, "无标题")).append("》相似度 ")
                            .append(Math.round(d.similarity)).append("%");
                }
                if (data.size() > n) sb.append(" 等 ").append(data.size()).append(" 篇");
                sb.append("，发布可能被平台判定为重复内容");
                dupView.setText(sb.toString());
                dupView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message, int code) {
                // 查重失败不打扰用户
            }
        });
    }

    /** 删除内容：POST /content/delete/{id}，成功后关闭抽屉并刷新列表。 */
    private void deleteContent(BottomSheetDialog dialog, MaterialButton delete, long id) {
        // Disabling the button blocks a second delete request while the first is pending; it is
        // re-enabled only on failure.
        delete.setEnabled(false);
        delete.setText("删除中…");
        Api.post("/content/delete/" + id, new HashMap<>(), Object.class, new Api.Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                if (!isAdded() || getView() == null) return;
                Ui.toast(requireContext(), "已删除");
                dialog.dismiss();
                // Deletion reloads the whole list from page 1 rather than removing one row, so
                // paging and the empty state are recomputed.
                reloadFromStart();
            }

            @Override
            public void onError(String message, int code) {
                if (!isAdded() || getView() == null) return;
                delete.setEnabled(true);
                // Restores the idle label that 删除中… replaced so the user can retry.
                delete.setText("删除这篇内容");
                Ui.toast(requireContext(), Fmt.safe(message, "删除失败，请稍后再试"));
            }
        });
    }

    // ------------------- 新建抽屉 -------------------

    /** 写文章抽屉：主题 + 关键词 + 风格 → /content/generate。 */
    private void showCreate() {
        if (!isAdded()) return;
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_content_create, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> {
            View bs = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) bs.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        EditText topic = sheet.findViewById(R.id.contentTopic);
        EditText keywords = sheet.findViewById(R.id.contentKeywords);
        TextView error = sheet.findViewById(R.id.contentCreateError);
        MaterialButton submit = sheet.findViewById(R.id.contentCreateSubmit);
        MaterialButton manual = sheet.findViewById(R.id.contentCreateManual);
        LinearLayout styleRow = sheet.findViewById(R.id.contentStyleRow);

        // 选中风格可变引用（lambda 只能捕获 effectively final，用单元素数组承载）
        final String[] selectedStyle = {STYLE_LABELS[0]};
        styleRow.removeAllViews();
        for (int i = 0; i < STYLE_LABELS.length; i++) {
            final String label = STYLE_LABELS[i];
            TextView tv = new TextView(requireContext());
            tv.setText(label);
            tv.setTextSize(13);
            tv.setGravity(android.view.Gravity.CENTER);
            int hp = Ui.dp(requireContext(), 14);
            int vp = Ui.dp(requireContext(), 7);
            tv.setPadding(hp, vp, hp, vp);
            tv.setBackgroundResource(R.drawable.bg_chip);
            tv.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.task_chip_text));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(requireContext(), 8));
            tv.setLayoutParams(lp);
            // The first style starts selected to match the initial value held in selectedStyle.
            tv.setSelected(i == 0);
            tv.setOnClickListener(x -> {
                selectedStyle[0] = label;
                for (int j = 0; j < styleRow.getChildCount(); j++) {
                    // Selection is exclusive: the tapped view is marked selected and every sibling
                    // is cleared.
                    styleRow.getChildAt(j).setSelected(styleRow.getChildAt(j) == x);
                }
            });
            styleRow.addView(tv);
        }

        // 手动写作：打开网页版内容中心
        manual.setOnClickListener(x -> {
            dialog.dismiss();
            WebActivity.open(requireContext(), "https://ai.content.example/content", "内容中心");
        });

        submit.setOnClickListener(x -> {
            String topicText = topic.getText().toString().trim();
            // Topic is the only required field; keywords may be sent as an empty string.
            if (topicText.isEmpty()) {
                error.setText("请先填写内容主题");
                error.setVisibility(View.VISIBLE);
                return;
            }
            error.setVisibility(View.GONE);
            Ui.hideKeyboard(topic);
            // The button stays disabled after success because the dialog is dismissed; it is
            // re-enabled only when the request fails.
            submit.setEnabled(false);
            submit.setText("提交中…");
            Map<String, Object> body = new HashMap<>();
            body.put("topic", topicText);
            body.put("keywords", keywords.getText().toString().trim());
            body.put("style", selectedStyle[0]);
            Api.post("/content/generate", body, Object.class, new Api.Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    if (!isAdded() || getView() == null) return;
                    dialog.dismiss();
                    Ui.toast(requireContext(), "已开始生成，稍后在此查看");
                    // Reloads from page 1 once the request is accepted so the list reflects the
                    // new state.
                    reloadFromStart();
                }

                @Override
                public void onError(String message, int code) {
                    if (!isAdded() || getView() == null) return;
                    submit.setEnabled(true);
                    submit.setText("开始生成");
                    error.setText(Fmt.safe(message, "提交失败，请稍后再试"));
                    error.setVisibility(View.VISIBLE);
                }
            });
        });

        dialog.show();
    }

    /** 查重命中项。 */
    private static class DupHit {
        Long contentId;
        String title;
        /**
         * Shown as a percentage: it is rounded to a whole number and printed with a % sign.
         */
        double similarity;
        String status;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are nulled so callbacks that outlive the view return early on their adapter or
        // getView check; the next onViewCreated rebuilds them and resetState clears the filter and
        // paging.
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
