/*
 * Shows the user's videos as a list they can filter and page through, and opens bottom sheets to
 * view, confirm, regenerate and create videos. load fetches the whole list from "/video" into
 * allItems in one request. showFirstPage and loadMore then reveal a filtered copy of that list 20
 * items at a time, driven by the status chips and the scroll listener. requestSeq is shared by
 * every load: each reset or new request bumps it, and callbacks from older requests are dropped.
 * Create, confirm and regenerate all finish with reloadFromStart so the list reflects the server
 * again.
 */
package com.calsavex.app.ui.video;

import android.os.Bundle;
import android.view.Gravity;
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
import com.calsavex.app.model.VideoItem;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFragment extends Fragment {

    /**
     * Number of items revealed per step; paging happens only on the client, over the already
     * fetched allItems.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Parallel to STATUS_VALUES by index. An empty value means no filter. Each comma-joined value
     * must equal a case label in matchesFilter exactly, or that chip falls through to the default
     * branch and matches every item.
     */
    private static final String[] STATUS_LABELS = {"全部", "制作中", "待确认", "已完成", "失败"};
    private static final String[] STATUS_VALUES = {"", "draft,scripting,rendering,checking", "pending_preview,pending_manual", "published", "failed"};

    /**
     * Parallel arrays: the index chosen in the create sheet picks the value sent as "style".
     */
    private static final String[] STYLE_LABELS = {"商务专业", "轻快活泼", "科技感", "温暖亲切"};
    private static final String[] STYLE_VALUES = {"business", "lively", "tech", "warm"};

    /**
     * Seconds sent as durationSec; the create sheet starts at index 1, so the default is 30.
     */
    private static final String[] DURATION_LABELS = {"15 秒", "30 秒", "45 秒", "60 秒"};
    private static final int[] DURATION_VALUES = {15, 30, 45, 60};

    /**
     * Aspect ratio strings sent as "aspect", chosen by the same index as ASPECT_LABELS.
     */
    private static final String[] ASPECT_LABELS = {"竖版 9:16", "横版 16:9"};
    private static final String[] ASPECT_VALUES = {"9:16", "16:9"};

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ProgressBar progress;
    private LinearLayout chipRow;

    private LinearLayout emptyBox;
    private TextView emptyTitle;
    private TextView emptyDesc;

    private LinearLayout errorBox;
    private TextView errorText;

    private VideoAdapter adapter;

    /**
     * Complete result of the last successful list request. Filtering and paging always read from
     * here, and a success replaces it wholesale with the list Api returned.
     */
    private List<VideoItem> allItems = new ArrayList<>();

    /**
     * Value of the selected status chip; an empty string means every status is shown.
     */
    private String status = "";
    /**
     * Number of pages already in the adapter; loadMore starts its slice at page * PAGE_SIZE, so
     * after the first page (page 1) the next slice starts at 20.
     */
    private int page = 1;
    /**
     * True only while a "/video" request is in flight. The scroll listener uses it so paging does
     * not append while fresh data is about to replace the list.
     */
    private boolean loading;
    /**
     * Whether the filtered list still holds items the adapter does not show yet.
     */
    private boolean hasMore;
    /**
     * Generation counter. load captures its incremented value, and a callback whose captured value
     * differs is ignored as stale.
     */
    private int requestSeq;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipe = view.findViewById(R.id.videoSwipe);
        list = view.findViewById(R.id.videoList);
        progress = view.findViewById(R.id.videoProgress);
        chipRow = view.findViewById(R.id.videoChipRow);

        emptyBox = view.findViewById(R.id.videoEmpty);
        emptyTitle = view.findViewById(R.id.videoEmptyTitle);
        emptyDesc = view.findViewById(R.id.videoEmptyDesc);

        errorBox = view.findViewById(R.id.videoError);
        errorText = view.findViewById(R.id.videoErrorText);

        // Tapping a row opens the detail sheet for that item.
        adapter = new VideoAdapter(this::showDetail);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Pages only on a downward scroll, with something already shown and more left to
                // reveal.
                if (dy <= 0 || loading || !hasMore || adapter == null || adapter.getItemCount() == 0) return;

                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (!(manager instanceof LinearLayoutManager)) return;

                int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                // Prefetches three rows before the end: with 20 items shown, the last visible
                // position reaching 17 reveals the next page.
                if (last >= adapter.getItemCount() - 3) {
                    loadMore();
                }
            }
        });

        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        // Pull-to-refresh re-fetches but keeps the current rows until the response arrives, unlike
        // reloadFromStart, which clears them first.
        swipe.setOnRefreshListener(() -> load(true));

        view.findViewById(R.id.videoRetry).setOnClickListener(v -> reloadFromStart());
        view.findViewById(R.id.videoCreate).setOnClickListener(v -> showCreate());

        // Puts status back to "all" and invalidates callbacks from an earlier view, so the chips
        // and the filter agree before the first load.
        resetState();
        buildChips();
        load(true);
    }

    private void resetState() {
        status = "";
        page = 1;
        loading = false;
        hasMore = false;
        requestSeq++;
    }

    private void buildChips() {
        chipRow.removeAllViews();

        for (int i = 0; i < STATUS_VALUES.length; i++) {
            String value = STATUS_VALUES[i];
            TextView chip = makeChip(STATUS_LABELS[i]);
            chip.setTag(value);
            // Each chip captures its own value. Tapping the active chip does nothing; switching
            // chips only re-filters allItems, with no network call.
            chip.setOnClickListener(v -> {
                if (value.equals(status)) return;

                status = value;
                selectChip();
                showFirstPage();
            });
            chipRow.addView(chip);
        }

        // Highlights the chip that matches the current status after all chips exist.
        selectChip();
    }

    /**
     * Builds one pill-shaped TextView. The status filter row and the create sheet's choice rows
     * both use it, so they look the same.
     */
    private TextView makeChip(String label) {
        TextView chip = new TextView(requireContext());
        chip.setText(label);
        chip.setTextSize(13);
        chip.setGravity(Gravity.CENTER);

        int horizontal = Ui.dp(requireContext(), 14f);
        int vertical = Ui.dp(requireContext(), 7f);
        chip.setPadding(horizontal, vertical, horizontal, vertical);

        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.task_chip_text));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMarginEnd(Ui.dp(requireContext(), 8f));
        chip.setLayoutParams(params);

        return chip;
    }

    private void selectChip() {
        if (chipRow == null) return;

        for (int i = 0; i < chipRow.getChildCount(); i++) {
            View child = chipRow.getChildAt(i);
            Object tag = child.getTag();
            // Matches on the tag set in buildChips; the chip tagged "" is selected when no filter
            // is active.
            child.setSelected(tag instanceof String && tag.equals(status));
        }
    }

    /**
     * Clears the visible rows first. load then shows the spinner, because the adapter is empty,
     * and a failure goes to the error panel instead of a toast.
     */
    private void reloadFromStart() {
        if (adapter != null) adapter.setItems(null);
        allItems.clear();
        if (emptyBox != null) emptyBox.setVisibility(View.GONE);
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        load(true);
    }

    private void load(boolean reset) {
        if (!isAdded() || getView() == null || adapter == null) return;
        // A reset load always proceeds and supersedes any request in flight through requestSeq. A
        // non-reset load is skipped while another is running.
        if (!reset && loading) return;

        final int seq = ++requestSeq;
        loading = true;
        if (reset) {
            page = 1;
            hasMore = false;
        }

        errorBox.setVisibility(View.GONE);
        // The spinner appears only when nothing is listed; a refresh over existing rows relies on
        // the swipe indicator.
        if (reset && adapter.getItemCount() == 0) progress.setVisibility(View.VISIBLE);

        Api.get("/video", new TypeToken<List<VideoItem>>() {
        }.getType(), new Api.Callback<List<VideoItem>>() {
            @Override
            public void onSuccess(List<VideoItem> data) {
                // Drops responses that arrive after the view is gone or after a newer load
                // started.
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;

                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);

                // A null body becomes an empty list, so filteredItems can iterate and the empty
                // panel appears.
                allItems = data == null ? new ArrayList<>() : data;
                // Applies the current filter and restarts paging from the first 20 items.
                showFirstPage();
            }

            @Override
            public void onError(String message, int code) {
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;

                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);

                String msg = Fmt.safe(message, "加载失败，请稍后重试");
                // With nothing listed, the error panel replaces the empty panel. Otherwise the
                // rows already shown stay and the error is only toasted.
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

    /**
     * Shows the first page of the filtered list. For example, 45 matching items give count 20,
     * page 1 and hasMore true; 12 items give count 12 and hasMore false.
     */
    private void showFirstPage() {
        if (adapter == null) return;

        List<VideoItem> filtered = filteredItems();
        int count = Math.min(PAGE_SIZE, filtered.size());
        // Copies the slice because subList is only a view of the temporary filtered list.
        adapter.setItems(new ArrayList<>(filtered.subList(0, count)));
        page = 1;
        hasMore = filtered.size() > count;
        // Runs after the adapter is updated, because the empty check reads its item count.
        updateEmpty();
    }

    /**
     * Appends the next slice of the filtered list. With 45 items it first adds 20..39 (page 2,
     * hasMore true), then 40..44 (page 3, hasMore false).
     */
    private void loadMore() {
        if (adapter == null) return;

        List<VideoItem> filtered = filteredItems();
        int start = page * PAGE_SIZE;
        // The filtered list is rebuilt on every call, so this guard stops paging once the start
        // index passes its end.
        if (start >= filtered.size()) {
            hasMore = false;
            return;
        }

        int end = Math.min(start + PAGE_SIZE, filtered.size());
        adapter.addItems(new ArrayList<>(filtered.subList(start, end)));
        page++;
        hasMore = end < filtered.size();
    }

    private List<VideoItem> filteredItems() {
        List<VideoItem> filtered = new ArrayList<>();
        for (VideoItem item : allItems) {
            if (item == null) continue;
            // Null items are always skipped. When a filter is active, items whose status does not
            // match, including a null status, are skipped too.
            if (!status.isEmpty() && !matchesFilter(item.status)) continue;
            filtered.add(item);
        }
        return filtered;
    }

    /**
     * Tests one item status against the group of statuses named by the current chip value; an
     * unrecognised chip value matches everything.
     */
    private boolean matchesFilter(String value) {
        if (value == null) return false;

        switch (status) {
            case "draft,scripting,rendering,checking":
                return "draft".equals(value) || "scripting".equals(value)
                        || "rendering".equals(value) || "checking".equals(value);
            case "pending_preview,pending_manual":
                return "pending_preview".equals(value) || "pending_manual".equals(value);
            case "published":
                return "published".equals(value);
            case "failed":
                return "failed".equals(value);
            default:
                return true;
        }
    }

    private void updateEmpty() {
        if (adapter == null || emptyBox == null) return;

        // The empty panel shows only when no rows are listed and the error panel is not visible,
        // so the two panels never show together.
        boolean empty = adapter.getItemCount() == 0 && (errorBox == null || errorBox.getVisibility() != View.VISIBLE);
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;

        // The text depends on whether an empty result comes from having no videos at all or from
        // the active filter.
        if (status.isEmpty()) {
            emptyTitle.setText("还没有视频");
            emptyDesc.setText("点右上角「做视频」，AI 生成第一条宣传片");
        } else {
            emptyTitle.setText("暂无该状态的视频");
            emptyDesc.setText("切换筛选条件看看其他视频");
        }
    }

    /**
     * Opens the sheet bound to the list item at once, then fetches "/video/{id}" and binds again
     * with the fresh record. A null body rebinds the list item, and an error leaves the sheet as
     * it is.
     */
    private void showDetail(VideoItem item) {
        if (!isAdded() || item == null || item.id == null) return;

        View sheetView = LayoutInflater.from(requireContext()).inflate(R.layout.video_sheet_detail, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(d -> {
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) sheet.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        sheetView.findViewById(R.id.videoSheetClose).setOnClickListener(v -> dialog.dismiss());

        bindDetail(sheetView, dialog, item);
        dialog.show();

        Type type = new TypeToken<VideoItem>() {
        }.getType();
        Api.get("/video/" + item.id, type, new Api.Callback<VideoItem>() {
            @Override
            public void onSuccess(VideoItem data) {
                if (!isAdded() || getView() == null) return;
                bindDetail(sheetView, dialog, data == null ? item : data);
            }

            @Override
            public void onError(String message, int code) {
                // Keep the list item details visible if detail refresh fails.
            }
        });
    }

    /**
     * Can run twice on the same sheet, so every branch sets visibility and replaces or clears the
     * click listener, overwriting the first binding.
     */
    private void bindDetail(@Nullable View sheet, @Nullable BottomSheetDialog dialog, @Nullable VideoItem item) {
        if (!isAdded() || sheet == null || item == null) return;

        TextView title = sheet.findViewById(R.id.videoSheetTitle);
        title.setText(Fmt.safe(item.title, "未命名视频"));

        // This local TextView shadows the status field; the filter value is neither read nor
        // changed here.
        TextView status = sheet.findViewById(R.id.videoSheetStatus);
        status.setText(item.statusLabel());
        status.setTextColor(item.statusColor());

        TextView duration = sheet.findViewById(R.id.videoSheetDuration);
        // A null or non-positive duration shows "-".
        duration.setText(item.durationSec != null && item.durationSec > 0 ? item.durationSec + " 秒" : "-");

        TextView credits = sheet.findViewById(R.id.videoSheetCredits);
        credits.setText("消耗 " + item.creditEstimate() + " 轻币");

        View failBox = sheet.findViewById(R.id.videoSheetFailBox);
        String failReason = Fmt.safe(item.failReason, "");
        if (failReason.isEmpty()) {
            failBox.setVisibility(View.GONE);
        } else {
            TextView fail = sheet.findViewById(R.id.videoSheetFail);
            fail.setText(failReason);
            failBox.setVisibility(View.VISIBLE);
        }

        TextView remark = sheet.findViewById(R.id.videoSheetRemark);
        String remarkText = Fmt.safe(item.remark, "");
        remark.setText(remarkText);
        remark.setVisibility(remarkText.isEmpty() ? View.GONE : View.VISIBLE);

        MaterialButton preview = sheet.findViewById(R.id.videoSheetPreview);
        // absoluteUrl returns an empty string for a missing URL, and the preview button is then
        // hidden.
        String videoUrl = absoluteUrl(item.videoUrl);
        if (videoUrl.isEmpty()) {
            preview.setVisibility(View.GONE);
            preview.setOnClickListener(null);
        } else {
            preview.setVisibility(View.VISIBLE);
            preview.setOnClickListener(v -> {
                if (!isAdded()) return;
                WebActivity.open(requireContext(), videoUrl, "视频预览");
            });
        }

        MaterialButton confirm = sheet.findViewById(R.id.videoSheetConfirm);
        // The confirm action appears only for items awaiting confirmation that have an id.
        if (item.isPendingConfirm() && item.id != null) {
            confirm.setVisibility(View.VISIBLE);
            confirm.setEnabled(true);
            confirm.setText("确认发布");
            confirm.setOnClickListener(v -> confirmPublish(dialog, confirm, item.id));
        } else {
            confirm.setVisibility(View.GONE);
            confirm.setOnClickListener(null);
        }

        MaterialButton regenerate = sheet.findViewById(R.id.videoSheetRegen);
        // 已发布之外、且已有 id：draft → “开始制作”，其他状态 → “重新生成”。
        if (!"published".equals(item.status) && item.id != null) {
            regenerate.setVisibility(View.VISIBLE);
            regenerate.setEnabled(true);
            regenerate.setText("draft".equals(item.status) ? "开始制作" : "重新生成");
            // Reads the label back from the button, so regenerate can restore the same text if the
            // request fails.
            String regenLabel = regenerate.getText().toString();
            regenerate.setOnClickListener(v -> regenerate(dialog, regenerate, item.id, regenLabel));
        } else {
            regenerate.setVisibility(View.GONE);
            regenerate.setOnClickListener(null);
        }
    }

    /**
     * Disables the button while the request runs, which blocks double submits. Success closes the
     * sheet and reloads the list; failure restores the button so the user can retry.
     */
    private void confirmPublish(@NonNull BottomSheetDialog dialog, @NonNull MaterialButton confirm, long id) {
        confirm.setEnabled(false);
        confirm.setText("提交中…");

        Api.post("/video/" + id + "/confirm", new HashMap<String, Object>(),
                ConfirmResult.class, new Api.Callback<ConfirmResult>() {
                    @Override
                    public void onSuccess(ConfirmResult data) {
                        if (!isAdded() || getView() == null) return;
                        String message = Fmt.safe(data == null ? null : data.message, "已提交确认");
                        Ui.toast(requireContext(), message);
                        dialog.dismiss();
                        reloadFromStart();
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded() || getView() == null) return;
                        confirm.setEnabled(true);
                        confirm.setText("确认发布");
                        Ui.toast(requireContext(), Fmt.safe(message, "提交失败，请稍后再试"));
                    }
                });
    }

    /**
     * Posts to the generate endpoint for an existing video. On failure it restores the caller's
     * label ("开始制作" or "重新生成") instead of a fixed text.
     */
    private void regenerate(@NonNull BottomSheetDialog dialog, @NonNull MaterialButton btn, long id, @NonNull String label) {
        btn.setEnabled(false);
        btn.setText("提交中…");

        Api.post("/video/" + id + "/generate", new HashMap<String, Object>(),
                GenerateResult.class, new Api.Callback<GenerateResult>() {
                    @Override
                    public void onSuccess(GenerateResult data) {
                        if (!isAdded() || getView() == null) return;
                        String message = Fmt.safe(data == null ? null : data.message, "已发起生成，预计 30~90 秒");
                        Ui.toast(requireContext(), message);
                        dialog.dismiss();
                        reloadFromStart();
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded() || getView() == null) return;
                        btn.setEnabled(true);
                        btn.setText(label);
                        Ui.toast(requireContext(), Fmt.safe(message, "操作失败，请稍后再试"));
                    }
                });
    }

    /**
     * Sheet for creating a video. The chosen style, duration and aspect indices live in
     * one-element arrays, so the choice lambdas can write them and the submit lambda can read
     * them.
     */
    private void showCreate() {
        if (!isAdded()) return;

        View sheetView = LayoutInflater.from(requireContext()).inflate(R.layout.video_sheet_create, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(d -> {
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) sheet.setBackgroundResource(R.drawable.msg_sheet_bg);
        });

        EditText title = sheetView.findViewById(R.id.videoCreateTitle);
        EditText topic = sheetView.findViewById(R.id.videoCreateTopic);
        TextView error = sheetView.findViewById(R.id.videoCreateError);
        MaterialButton submit = sheetView.findViewById(R.id.videoCreateSubmit);

        LinearLayout styleRow = sheetView.findViewById(R.id.videoCreateStyleRow);
        LinearLayout durationRow = sheetView.findViewById(R.id.videoCreateDurationRow);
        LinearLayout aspectRow = sheetView.findViewById(R.id.videoCreateAspectRow);

        // Defaults are the first style, duration index 1 (30 seconds) and the first aspect.
        int[] style = {0};
        int[] duration = {1};
        int[] aspect = {0};

        buildChoices(styleRow, STYLE_LABELS, style[0], style);
        buildChoices(durationRow, DURATION_LABELS, duration[0], duration);
        buildChoices(aspectRow, ASPECT_LABELS, aspect[0], aspect);

        submit.setOnClickListener(v -> {
            String videoTitle = title.getText().toString().trim();
            // Only the title is required and is checked locally; the topic is sent even when
            // empty.
            if (videoTitle.isEmpty()) {
                error.setText("请先填写视频标题");
                error.setVisibility(View.VISIBLE);
                return;
            }

            error.setVisibility(View.GONE);
            Ui.hideKeyboard(title);
            // Stays disabled through both the create and generate steps; only a create failure
            // re-enables it.
            submit.setEnabled(false);
            submit.setText("创建中…");

            Map<String, Object> body = new HashMap<>();
            body.put("title", videoTitle);
            body.put("topic", topic.getText().toString().trim());
            body.put("style", STYLE_VALUES[style[0]]);
            body.put("aspect", ASPECT_VALUES[aspect[0]]);
            body.put("durationSec", DURATION_VALUES[duration[0]]);
            // Every video created here is sent with these fixed sourceType and voiceover values.
            body.put("sourceType", "graphic");
            body.put("voiceover", 0);

            Api.post("/video/create", body, new TypeToken<VideoItem>() {
            }.getType(), new Api.Callback<VideoItem>() {
                @Override
                public void onSuccess(VideoItem data) {
                    if (!isAdded() || getView() == null) return;
                    // Without an id no generation can be started, so the sheet closes and the list
                    // reloads to show whatever was created.
                    if (data == null || data.id == null) {
                        dialog.dismiss();
                        Ui.toast(requireContext(), "已创建，请刷新列表查看");
                        reloadFromStart();
                        return;
                    }
                    // Second step: the sheet stays open with its button disabled until generation
                    // has been requested.
                    startGenerate(dialog, data.id);
                }

                @Override
                public void onError(String message, int code) {
                    if (!isAdded() || getView() == null) return;
                    submit.setEnabled(true);
                    submit.setText("开始制作");
                    error.setText(Fmt.safe(message, "创建失败，请稍后再试"));
                    error.setVisibility(View.VISIBLE);
                }
            });
        });

        dialog.show();
    }

    /**
     * Requests generation for a freshly created video. Both outcomes close the sheet and reload,
     * because the video already exists; on error, the fallback text tells the user to start it
     * from the detail sheet.
     */
    private void startGenerate(@NonNull BottomSheetDialog dialog, long id) {
        Api.post("/video/" + id + "/generate", new HashMap<String, Object>(), Object.class,
                new Api.Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!isAdded() || getView() == null) return;
                        dialog.dismiss();
                        Ui.toast(requireContext(), "已开始制作，预计 30~90 秒");
                        reloadFromStart();
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded() || getView() == null) return;
                        dialog.dismiss();
                        Ui.toast(requireContext(), Fmt.safe(message, "已创建，请到详情里开始制作"));
                        reloadFromStart();
                    }
                });
    }

    /**
     * Fills a row with one chip per label and marks index selected. A tap stores that index in
     * output[0] and re-marks every child, which assumes the row holds only these chips, in label
     * order.
     */
    private void buildChoices(@NonNull LinearLayout row, @NonNull String[] labels, int selected, int[] output) {
        row.removeAllViews();

        for (int i = 0; i < labels.length; i++) {
            TextView choice = makeChip(labels[i]);
            choice.setSelected(i == selected);

            final int index = i;
            choice.setOnClickListener(v -> {
                output[0] = index;
                for (int child = 0; child < row.getChildCount(); child++) {
                    row.getChildAt(child).setSelected(child == index);
                }
            });

            row.addView(choice);
        }
    }

    /**
     * Trims the URL and returns it unchanged when it is already http or https. Otherwise it joins
     * it to a fixed origin, adding a leading slash if needed, so "v/a.mp4" becomes origin +
     * "/v/a.mp4". Null or blank input gives "".
     */
    private static String absoluteUrl(@Nullable String url) {
        if (url == null || url.trim().isEmpty()) return "";

        String value = url.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) return value;

        String origin = "https://media-host.example";
        if (!value.startsWith("/")) value = "/" + value;
        return origin + value;
    }

    /**
     * Drops every view reference so pending callbacks fail their isAdded, getView or adapter
     * checks. The next onViewCreated calls resetState, which bumps requestSeq and clears loading.
     */
    @Override
    public void onDestroyView() {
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
        allItems.clear();
    }

    /**
     * Body of the confirm response as parsed by Api; its message becomes the success toast.
     */
    private static class ConfirmResult {
        VideoItem video;
        String message;
    }

    /**
     * Body of the generate response as parsed by Api; its message becomes the success toast.
     */
    private static class GenerateResult {
        String message;
    }
}
