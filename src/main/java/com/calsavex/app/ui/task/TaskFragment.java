/*
 * Shows the user's publish tasks as a paged list with status filter chips, pull-to-refresh,
 * scroll-triggered loading of further pages, a bottom-sheet detail view and a retry action.
 * onViewCreated binds the views and builds the chips, then requests page 1. load sends a GET with
 * the page, a size of 20 and the current status, and its callback either replaces the list or
 * appends to it. The fields status, page, loading, hasMore and requestSeq are shared by the scroll
 * listener, the chips and the callbacks. A successful retry from the detail sheet reloads the list
 * from page 1.
 */
package com.calsavex.app.ui.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.calsavex.app.model.TaskItem;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/** 任务列表：分页 + 状态筛选 + 详情弹窗 + 重试 */
public class TaskFragment extends Fragment {

    /**
     * STATUS_LABELS and STATUS_VALUES are parallel arrays matched by index. The empty first value
     * means no filter, and the second value packs three statuses into one comma-separated query
     * value.
     */
    private static final String[] STATUS_LABELS = {"全部", "待处理", "进行中", "已完成", "失败"};
    private static final String[] STATUS_VALUES = {"", "scheduled,pending_review,confirmed", "running", "success", "failed"};

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ProgressBar progress;
    private LinearLayout chipRow;
    private LinearLayout emptyBox;
    private TextView emptyTitle;
    private TextView emptyDesc;
    private LinearLayout errorBox;
    private TextView errorText;

    private TaskAdapter adapter;
    private String status = "";
    private int page = 1;
    /**
     * loading blocks extra append requests while one is pending. hasMore comes from the last
     * successful response.
     */
    private boolean loading;
    private boolean hasMore;
    /**
     * requestSeq is raised by every load and by resetState. Callbacks drop their result unless
     * their captured seq still equals it, so only the newest request ever updates the screen.
     */
    private int requestSeq;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipe = view.findViewById(R.id.taskSwipe);
        list = view.findViewById(R.id.taskList);
        progress = view.findViewById(R.id.taskProgress);
        chipRow = view.findViewById(R.id.taskChipRow);
        emptyBox = view.findViewById(R.id.taskEmpty);
        emptyTitle = view.findViewById(R.id.taskEmptyTitle);
        emptyDesc = view.findViewById(R.id.taskEmptyDesc);
        errorBox = view.findViewById(R.id.taskError);
        errorText = view.findViewById(R.id.taskErrorText);
        adapter = new TaskAdapter(this::showDetail);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Acts only on downward scrolls, with no request pending, while the server reports
                // more pages, and on a non-empty list.
                if (dy <= 0 || loading || !hasMore || adapter.getItemCount() == 0) return;
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (!(manager instanceof LinearLayoutManager)) return;
                int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                // Prefetches near the end of the list. With 20 rows the count is 20, so a last
                // visible position of 17 or more requests page + 1.
                if (last >= adapter.getItemCount() - 3) {
                    load(page + 1, false);
                }
            }
        });

        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        // Pull-to-refresh reloads page 1 without clearing the rows. The old rows stay visible
        // until the response replaces them, and the spinner stays hidden because the list is not
        // empty.
        swipe.setOnRefreshListener(() -> load(1, true));
        view.findViewById(R.id.taskRetry).setOnClickListener(v -> reloadFromStart());

        // The fragment can outlive its view, so the fields are reset each time the view is
        // created. Raising requestSeq also discards responses to requests made for an earlier
        // view.
        resetState();
        buildChips();
        load(1, true);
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
            TextView chip = new TextView(requireContext());
            chip.setText(STATUS_LABELS[i]);
            chip.setTextSize(13);
            chip.setGravity(Gravity.CENTER);
            int ph = Ui.dp(requireContext(), 14), pv = Ui.dp(requireContext(), 7);
            chip.setPadding(ph, pv, ph, pv);
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.task_chip_text));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(requireContext(), 8));
            chip.setLayoutParams(lp);
            // The tag holds the query value so selectChip can match each chip against status.
            chip.setTag(value);
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already selected does nothing, so it cannot trigger a
                // second reload.
                if (value.equals(status)) return;
                status = value;
                selectChip();
                reloadFromStart();
            });
            chipRow.addView(chip);
        }
        selectChip();
    }

    private void selectChip() {
        // Marks as selected only the chip whose tag equals status. It is called again after every
        // filter change.
        if (chipRow == null) return;
        for (int i = 0; i < chipRow.getChildCount(); i++) {
            View child = chipRow.getChildAt(i);
            Object tag = child.getTag();
            child.setSelected(tag instanceof String && tag.equals(status));
        }
    }

    private void reloadFromStart() {
        // Clearing the items first makes load show the full progress bar, because the adapter is
        // then empty.
        if (adapter != null) adapter.setItems(null);
        if (emptyBox != null) emptyBox.setVisibility(View.GONE);
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        load(1, true);
    }

    private void load(int targetPage, boolean reset) {
        if (!isAdded() || getView() == null || adapter == null) return;
        // A reset always proceeds, even over a pending request, whose later response then fails
        // the seq check. An append is skipped while any request is pending.
        if (!reset && loading) return;
        int seq = ++requestSeq;
        loading = true;
        if (reset) { page = 1; hasMore = false; }
        errorBox.setVisibility(View.GONE);
        // The centered spinner is shown only for a reset on an empty list. Otherwise the swipe
        // indicator, or nothing, shows progress.
        if (reset && adapter.getItemCount() == 0) progress.setVisibility(View.VISIBLE);

        Type t = new TypeToken<TaskPage>() {}.getType();
        Api.get("/publish/tasks?page=" + targetPage + "&size=20&status=" + status, t, new Api.Callback<TaskPage>() {
            @Override public void onSuccess(TaskPage data) {
                // Stale or detached responses are ignored and leave loading untouched, because the
                // newer request owns that flag.
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                // A null body is treated as no rows, so a reset with a null body empties the list.
                List<TaskItem> rows = data == null ? null : data.records;
                if (reset) adapter.setItems(rows); else adapter.addItems(rows);
                if (data != null) {
                    page = data.current;
                    // With current 2 and pages 5, hasMore is true. With current 5 and pages 5, it
                    // is false. A missing current parses as 0, which also gives false.
                    hasMore = data.current > 0 && data.current < data.pages;
                } else { page = targetPage; hasMore = false; }
                // A missing or zero current falls back to the requested page, so the next scroll
                // asks for targetPage + 1.
                if (page <= 0) page = targetPage;
                updateEmpty();
            }

            // page and hasMore are left as they were, so scrolling again retries the same next
            // page.
            @Override public void onError(String msg, int code) {
                if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) return;
                loading = false;
                progress.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                String hint = Fmt.safe(msg, "加载失败，请稍后重试");
                // The full error panel replaces an empty list. When rows are already shown, a
                // toast keeps them visible.
                if (adapter.getItemCount() == 0) {
                    emptyBox.setVisibility(View.GONE);
                    errorText.setText(hint);
                    errorBox.setVisibility(View.VISIBLE);
                } else {
                    Ui.toast(requireContext(), hint);
                }
            }
        });
    }

    private void updateEmpty() {
        if (adapter == null || emptyBox == null) return;
        boolean empty = adapter.getItemCount() == 0;
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;
        // The empty text depends on whether a status filter is active.
        if (status.isEmpty()) {
            emptyTitle.setText("还没有任务");
            emptyDesc.setText("发布任务后会在这里保留完整记录，方便随时追溯");
        } else {
            emptyTitle.setText("暂无该状态的任务");
            emptyDesc.setText("切换筛选条件看看其他任务");
        }
    }

    /**
     * A fresh sheet is inflated for each tap, so no state carries over between tasks.
     */
    private void showDetail(TaskItem task) {
        if (!isAdded() || task == null) return;
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_task_detail, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);
        // The Material sheet container is looked up once the dialog is shown, and its background
        // is then swapped.
        dialog.setOnShowListener(d -> {
            View bs = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) bs.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        ((TextView) sheet.findViewById(R.id.sheetTaskTitle)).setText(Fmt.safe(task.title, "未命名任务"));
        ((TextView) sheet.findViewById(R.id.sheetTaskPlatform)).setText(Fmt.safe(task.platformName, Fmt.safe(task.platform, "-")));
        ((TextView) sheet.findViewById(R.id.sheetTaskAccount)).setText(Fmt.safe(task.accountName, "-"));
        ((TextView) sheet.findViewById(R.id.sheetTaskType)).setText(task.typeLabel());
        TextView st = sheet.findViewById(R.id.sheetTaskStatus);
        st.setText(task.statusLabel());
        st.setTextColor(task.statusColor());
        ((TextView) sheet.findViewById(R.id.sheetTaskTime)).setText(Fmt.safe(task.timeText(), "-"));

        View reasonRow = sheet.findViewById(R.id.sheetTaskReasonRow);
        // failReason takes priority over rejectReason, and the label follows whichever reason is
        // used. The row keeps its layout visibility when both are blank.
        String reason = Fmt.safe(task.failReason, "");
        String reasonLabel = "失败原因";
        if (reason.isEmpty()) { reason = Fmt.safe(task.rejectReason, ""); reasonLabel = "驳回原因"; }
        if (!reason.isEmpty()) {
            ((TextView) sheet.findViewById(R.id.sheetTaskReasonLabel)).setText(reasonLabel);
            ((TextView) sheet.findViewById(R.id.sheetTaskReason)).setText(reason);
            reasonRow.setVisibility(View.VISIBLE);
        }

        View readRow = sheet.findViewById(R.id.sheetTaskReadRow);
        // readCount is a nullable boxed number. The row is shown only when a value is present.
        if (task.readCount != null) {
            ((TextView) sheet.findViewById(R.id.sheetTaskRead)).setText(Fmt.compact(task.readCount.intValue()));
            readRow.setVisibility(View.VISIBLE);
        }

        MaterialButton btnOpen = sheet.findViewById(R.id.btnTaskOpen);
        // The open button appears only for a non-blank URL. Any exception from starting the view
        // intent is turned into a toast.
        if (task.remoteUrl != null && !task.remoteUrl.trim().isEmpty()) {
            btnOpen.setVisibility(View.VISIBLE);
            btnOpen.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.remoteUrl)));
                } catch (Exception e) {
                    Ui.toast(requireContext(), "无法打开该链接");
                }
            });
        }

        MaterialButton btnRetry = sheet.findViewById(R.id.btnTaskRetry);
        // Retry is offered only for tasks with an id whose status is failed or rejected.
        if (task.id != null && ("failed".equals(task.status) || "rejected".equals(task.status))) {
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(v -> retryPublish(dialog, btnRetry, task.id));
        }
        sheet.findViewById(R.id.btnTaskClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Disabling the button prevents a second submission while the POST with an empty body is in
     * flight. Success closes the sheet and reloads. An error restores the button so the user can
     * try again.
     */
    private void retryPublish(BottomSheetDialog dialog, MaterialButton btn, long id) {
        btn.setEnabled(false);
        btn.setText("提交中…");
        HashMap<String, Object> body = new HashMap<>();
        Api.post("/publish/retry/" + id, body, Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object data) {
                if (!isAdded() || getView() == null) return;
                Ui.toast(requireContext(), "已重新提交");
                dialog.dismiss();
                // Reloading from page 1 lets the retried task show its new status under the
                // current filter.
                reloadFromStart();
            }
            @Override public void onError(String msg, int code) {
                if (!isAdded() || getView() == null) return;
                btn.setEnabled(true);
                btn.setText("重试发布");
                Ui.toast(requireContext(), Fmt.safe(msg, "重试失败，请稍后再试"));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references makes late callbacks stop at their getView and adapter null
        // checks instead of touching detached views.
        swipe = null; list = null; progress = null; chipRow = null; emptyBox = null;
        emptyTitle = null; emptyDesc = null; errorBox = null; errorText = null; adapter = null;
    }

    /**
     * Gson fills this response shape by field name. load reads records, current and pages.
     */
    private static class TaskPage {
        List<TaskItem> records;
        int current;
        int pages;
        int total;
    }
}
