/*
 * Shows a paged, filterable list of publish tasks and a bottom-sheet wizard for creating new ones.
 * Fragment fields hold the current status filter, page, loading flag and a request sequence number
 * that load() stamps on every fetch, so late replies from superseded requests are dropped.
 * Pull-to-refresh, chip taps, retry and successful submits all funnel into load() with a reset.
 * Tapping a task opens a detail sheet that can open the remote link or resubmit a failed task. The
 * wizard loads content and bound accounts in parallel, checks the picks and optional schedule time
 * locally, then posts a create request.
 */
package com.calsavex.app.ui.publish;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.model.BindAccountItem;
import com.calsavex.app.model.PublishContentItem;
import com.calsavex.app.model.TaskItem;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PublishFragment extends Fragment {

    /**
     * Parallel to STATUS_VALUES: index i of each array describes the same chip, so both must keep
     * the same length and order.
     */
    private static final String[] STATUS_LABELS = {"全部", "待处理", "进行中", "已完成", "失败"};
    /**
     * The empty first value is sent as an empty status parameter and also marks the unfiltered
     * view in updateEmpty(); the second groups three backend statuses into one comma-separated
     * filter value.
     */
    private static final String[] STATUS_VALUES = {
            "", "scheduled,pending_review,confirmed", "running", "success", "failed"
    };

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private PublishAdapter adapter;
    private ProgressBar progress;
    private LinearLayout emptyBox;
    private TextView emptyTitle;
    private TextView emptyDesc;
    private LinearLayout errorBox;
    private TextView errorText;
    private LinearLayout chipRow;

    /**
     * Current filter value; always one of STATUS_VALUES, because only resetState() and the chip
     * click listener assign it.
     */
    private String status = "";
    /**
     * Last page actually applied to the list, so scrolling asks for page + 1.
     */
    private int page = 1;
    /**
     * True while a fetch is in flight; it blocks further append loads but not reset loads.
     */
    private boolean loading;
    /**
     * Set only from the server's paging reply: true while current < pages.
     */
    private boolean hasMore;
    /**
     * Bumped on every load and by resetState(); a callback whose captured seq differs from it is
     * stale and ignored.
     */
    private int requestSeq;
    /**
     * Bumped by every content search in the publish wizard; a reply whose captured seq differs
     * from it belongs to an older search and is ignored.
     */
    private int wizardContentSeq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_publish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipe = view.findViewById(R.id.publishSwipe);
        list = view.findViewById(R.id.publishList);
        progress = view.findViewById(R.id.publishProgress);
        chipRow = view.findViewById(R.id.publishChipRow);
        emptyBox = view.findViewById(R.id.publishEmpty);
        emptyTitle = view.findViewById(R.id.publishEmptyTitle);
        emptyDesc = view.findViewById(R.id.publishEmptyDesc);
        errorBox = view.findViewById(R.id.publishError);
        errorText = view.findViewById(R.id.publishErrorText);

        adapter = new PublishAdapter(this::showDetail);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        // Infinite scroll: scrolling down near the end of the list requests the next page.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls on a non-empty list with more pages and no fetch in flight
                // may trigger a load, so small repeated scroll events cannot fire duplicate page
                // requests.
                if (dy <= 0 || loading || !hasMore || adapter.getItemCount() == 0) return;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) return;
                int lastPos = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                // Triggers within the last three rows, e.g. with 20 items once position 17 becomes
                // visible.
                if (lastPos >= adapter.getItemCount() - 3) {
                    load(page + 1, false);
                }
            }
        });

        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        swipe.setOnRefreshListener(() -> load(1, true));

        view.findViewById(R.id.publishErrorRetry).setOnClickListener(v -> reloadFromStart());
        view.findViewById(R.id.publishNew).setOnClickListener(v -> showWizard());

        // Runs before the first load so a recreated view starts from the unfiltered first page,
        // and the bumped sequence drops any reply still pending from an earlier view.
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

    /**
     * Builds one clickable text chip per status, tagged with its filter value so selectChip() can
     * find the active one without keeping an index.
     */
    private void buildChips() {
        chipRow.removeAllViews();
        for (int i = 0; i < STATUS_VALUES.length; i++) {
            final String value = STATUS_VALUES[i];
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
            chip.setTag(value);
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already active does nothing, which avoids a needless
                // reload.
                if (value.equals(status)) return;
                status = value;
                selectChip();
                // Clears the list first so the old filter's rows are not shown under the new chip
                // while the fetch runs.
                reloadFromStart();
            });
            chipRow.addView(chip);
        }
        selectChip();
    }

    /**
     * Marks exactly the chip whose tag equals status; the selected state drives the chip
     * background and text color lists.
     */
    private void selectChip() {
        // chipRow is null after onDestroyView, so a late call becomes a no-op.
        if (chipRow == null) return;
        for (int i = 0; i < chipRow.getChildCount(); i++) {
            View child = chipRow.getChildAt(i);
            Object tag = child.getTag();
            child.setSelected(tag instanceof String && tag.equals(status));
        }
    }

    /**
     * Empties the list and hides both the empty and error panels before a fresh first-page load,
     * so the spinner condition in load() (reset with zero items) is met.
     */
    private void reloadFromStart() {
        if (adapter != null) adapter.setItems(null);
        if (emptyBox != null) emptyBox.setVisibility(View.GONE);
        if (errorBox != null) errorBox.setVisibility(View.GONE);
        load(1, true);
    }

    /**
     * Fetches one page of tasks for the current filter; reset replaces the list, otherwise the
     * page is appended.
     */
    private void load(int targetPage, boolean reset) {
        // Skips when the view is gone; the view fields used below would be null.
        if (!isAdded() || getView() == null || adapter == null) return;
        // Only append loads are dropped while busy; a reset goes ahead and makes the busy request
        // stale through the new seq.
        if (!reset && loading) return;
        final int seq = ++requestSeq;
        loading = true;
        if (reset) {
            page = 1;
            hasMore = false;
        }
        errorBox.setVisibility(View.GONE);
        // The full-screen spinner shows only for a reset into an empty list; otherwise the swipe
        // indicator or the existing rows stay visible.
        if (reset && adapter.getItemCount() == 0) progress.setVisibility(View.VISIBLE);
        Type type = new TypeToken<PublishPage>() {}.getType();
        // Requests 20 tasks per page; the status value is appended as is.
        Api.get("/publish/tasks?page=" + targetPage + "&size=20&status=" + status, type,
                new Api.Callback<PublishPage>() {
                    @Override public void onSuccess(PublishPage data) {
                        if (!isAdded() || getView() == null || adapter == null) return;
                        // Stale reply check: e.g. a filter change while page 2 loads gives the
                        // newer request seq 5, so the page-2 reply carrying seq 4 is discarded and
                        // cannot append old-filter rows.
                        if (seq != requestSeq) return;
                        loading = false;
                        progress.setVisibility(View.GONE);
                        if (swipe != null) swipe.setRefreshing(false);
                        // A null body is treated as an empty page: a reset clears the list and an
                        // append adds nothing.
                        List<TaskItem> records = data == null ? null : data.records;
                        if (reset) adapter.setItems(records);
                        else adapter.addItems(records);
                        if (data != null) {
                            // Prefers the server's current page and falls back to the requested
                            // one when the reply leaves it at 0.
                            page = (int) (data.current > 0 ? data.current : targetPage);
                            // e.g. current 2 of 5 pages keeps paging on; current 5 of 5, or a
                            // missing current, stops it.
                            hasMore = data.current > 0 && data.current < data.pages;
                        } else {
                            page = targetPage;
                            hasMore = false;
                        }
                        // Guard so page never stays at zero or below.
                        if (page <= 0) page = targetPage;
                        updateEmpty();
                    }

                    // Failures clear loading and both spinners like success does, but leave page
                    // and hasMore untouched, so a later scroll retries the same next page.
                    @Override public void onError(String message, int code) {
                        if (!isAdded() || getView() == null || adapter == null) return;
                        if (seq != requestSeq) return;
                        loading = false;
                        progress.setVisibility(View.GONE);
                        if (swipe != null) swipe.setRefreshing(false);
                        String msg = Fmt.safe(message, "加载失败，请稍后重试");
                        // With nothing on screen the error panel with its retry button replaces
                        // the list; with rows already shown only a toast appears so they stay
                        // visible.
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
     * Shows the empty panel only when the adapter holds no rows, and picks wording based on
     * whether a filter is active.
     */
    private void updateEmpty() {
        if (adapter == null || emptyBox == null) return;
        boolean empty = adapter.getItemCount() == 0;
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;
        if (status.isEmpty()) {
            emptyTitle.setText("还没有发布任务");
            emptyDesc.setText("点右上角「新建发布」，一次投放到多个渠道");
        } else {
            emptyTitle.setText("暂无该状态的发布任务");
            emptyDesc.setText("切换筛选条件看看其他任务");
        }
    }

    /**
     * Opens a bottom sheet with one task's details; the optional reason row, link button and retry
     * button appear only when the task has data for them.
     */
    private void showDetail(TaskItem task) {
        if (!isAdded() || task == null) return;
        View sheetView = LayoutInflater.from(requireContext()).inflate(R.layout.publish_sheet_detail, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(d -> {
            // The Material sheet container exists only after show, so its background is swapped in
            // the show listener rather than here.
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) sheet.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        ((TextView) sheetView.findViewById(R.id.publishDetailTitle)).setText(Fmt.safe(task.title, "未命名任务"));
        ((TextView) sheetView.findViewById(R.id.publishDetailPlatform))
                .setText(Fmt.safe(task.platformName, Fmt.safe(task.platform, "-")));
        ((TextView) sheetView.findViewById(R.id.publishDetailAccount)).setText(Fmt.safe(task.accountName, "-"));
        TextView tvStatus = sheetView.findViewById(R.id.publishDetailStatus);
        tvStatus.setText(task.statusLabel());
        tvStatus.setTextColor(task.statusColor());
        ((TextView) sheetView.findViewById(R.id.publishDetailTime)).setText(Fmt.safe(task.timeText(), "-"));

        View rowReason = sheetView.findViewById(R.id.publishDetailReasonRow);
        // A failure reason takes precedence; the rejection reason with its own label is used only
        // when no failure reason is present.
        String reason = Fmt.safe(task.failReason, "");
        String reasonLabel = "失败原因";
        if (reason.isEmpty()) {
            reason = Fmt.safe(task.rejectReason, "");
            reasonLabel = "驳回原因";
        }
        // If neither reason has text the row keeps the visibility set by the layout.
        if (!reason.isEmpty()) {
            ((TextView) sheetView.findViewById(R.id.publishDetailReasonLabel)).setText(reasonLabel);
            ((TextView) sheetView.findViewById(R.id.publishDetailReason)).setText(reason);
            rowReason.setVisibility(View.VISIBLE);
        }

        MaterialButton btnOpen = sheetView.findViewById(R.id.publishDetailOpen);
        // The link button appears only for a non-blank URL, trimmed before parsing.
        String url = task.remoteUrl == null ? "" : task.remoteUrl.trim();
        if (!url.isEmpty()) {
            btnOpen.setVisibility(View.VISIBLE);
            btnOpen.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Ui.toast(requireContext(), "无法打开该链接");
                }
            });
        }

        MaterialButton btnRetry = sheetView.findViewById(R.id.publishDetailRetry);
        // Retry is offered only for tasks with an id whose status is exactly failed.
        if (task.id != null && "failed".equals(task.status)) {
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(v -> retryTask(dialog, btnRetry, task.id));
        }

        sheetView.findViewById(R.id.publishDetailClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Posts a retry for one task, disabling the button while the request runs so it cannot be sent
     * twice.
     */
    private void retryTask(BottomSheetDialog dialog, MaterialButton btnRetry, long taskId) {
        btnRetry.setEnabled(false);
        btnRetry.setText("提交中…");
        Api.post("/publish/retry/" + taskId, new HashMap<>(), Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object data) {
                if (!isAdded() || getView() == null) return;
                Ui.toast(requireContext(), "已重新提交");
                dialog.dismiss();
                // On success the sheet closes and the list reloads from page 1 so the task's new
                // status is fetched.
                reloadFromStart();
            }
            @Override public void onError(String message, int code) {
                if (!isAdded() || getView() == null) return;
                // On failure the button is re-enabled with its label restored so the user can try
                // again.
                btnRetry.setEnabled(true);
                btnRetry.setText("重试发布");
                Ui.toast(requireContext(), Fmt.safe(message, "重试失败，请稍后再试"));
            }
        });
    }

    /**
     * Builds the create wizard: a searchable content list with a single choice, an account list,
     * an optional schedule switch and submit or cancel buttons, all scoped to one dialog.
     */
    private void showWizard() {
        if (!isAdded() || getView() == null) return;
        View root = LayoutInflater.from(requireContext()).inflate(R.layout.publish_wizard, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(root);
        dialog.setOnShowListener(d -> {
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) sheet.setBackgroundResource(R.drawable.task_sheet_bg);
        });

        RecyclerView contentList = root.findViewById(R.id.publishWizardContentList);
        RecyclerView accountList = root.findViewById(R.id.publishWizardAccountList);
        EditText keyword = root.findViewById(R.id.publishWizardKeyword);
        MaterialButton searchBtn = root.findViewById(R.id.publishWizardSearch);
        TextView contentState = root.findViewById(R.id.publishWizardContentState);
        TextView accountState = root.findViewById(R.id.publishWizardAccountState);
        SwitchMaterial switchTimed = root.findViewById(R.id.publishWizardTimedSwitch);
        EditText editTime = root.findViewById(R.id.publishWizardTime);
        TextView error = root.findViewById(R.id.publishWizardError);
        MaterialButton submit = root.findViewById(R.id.publishWizardSubmit);

        // One-element array so the pick callback and the content loader, both lambdas, can replace
        // the selection from inside.
        final PublishContentItem[] selectedContent = {null};
        // Replaced wholesale by the account adapter's callback, so it always mirrors the adapter's
        // current choice.
        List<BindAccountItem> selectedAccounts = new ArrayList<>();

        ContentPickAdapter contentAdapter = new ContentPickAdapter(item -> selectedContent[0] = item);
        contentList.setLayoutManager(new LinearLayoutManager(requireContext()));
        contentList.setAdapter(contentAdapter);

        AccountPickAdapter accountAdapter = new AccountPickAdapter(items -> {
            selectedAccounts.clear();
            selectedAccounts.addAll(items);
        });
        accountList.setLayoutManager(new LinearLayoutManager(requireContext()));
        accountList.setAdapter(accountAdapter);

        searchBtn.setOnClickListener(v -> {
            Ui.hideKeyboard(keyword);
            // Each search reloads the content list and clears the current content choice.
            loadWizardContents(dialog, contentAdapter, contentState, keyword.getText().toString(), selectedContent);
        });
        // The keyboard search action behaves like the search button; other actions return false so
        // default handling continues.
        keyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Ui.hideKeyboard(keyword);
                loadWizardContents(dialog, contentAdapter, contentState, keyword.getText().toString(), selectedContent);
                return true;
            }
            return false;
        });

        // The time field is editable and fully opaque only while the switch is on; turning it on
        // with an empty field fills in a default.
        switchTimed.setOnCheckedChangeListener((btn, checked) -> {
            editTime.setEnabled(checked);
            editTime.setAlpha(checked ? 1f : 0.5f);
            if (checked && editTime.getText().toString().trim().isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                // Defaults to one hour ahead (3,600,000 ms), which lies inside the 2-minute to
                // 7-day window that submitPublish enforces.
                editTime.setText(sdf.format(new Date(System.currentTimeMillis() + 60 * 60 * 1000L)));
            }
        });

        // The switch state and current selections are read at tap time, not when the listener is
        // attached.
        submit.setOnClickListener(v -> submitPublish(dialog, submit, error, selectedContent[0], selectedAccounts,
                switchTimed.isChecked(), editTime));

        root.findViewById(R.id.publishWizardCancel).setOnClickListener(v -> dialog.dismiss());

        // The dialog is shown before loading because both loaders drop their replies once the
        // dialog is not showing.
        dialog.show();
        loadWizardContents(dialog, contentAdapter, contentState, "", selectedContent);
        loadWizardAccounts(dialog, accountAdapter, accountState, selectedAccounts);
    }

    /**
     * Loads up to 30 of the user's contents matching the keyword into the picker and reports
     * progress, emptiness or failure in the state line.
     */
    private void loadWizardContents(BottomSheetDialog dialog, ContentPickAdapter adapter, TextView state,
                                    String keyword, PublishContentItem[] selected) {
        if (!isAdded() || getView() == null) return;
        // Resets the color to secondary because an earlier error may have left it in the danger
        // color.
        state.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        state.setText("加载中…");
        state.setVisibility(View.VISIBLE);
        adapter.setItems(null);
        // Clears the choice before fetching so content from the previous result list cannot be
        // submitted.
        selected[0] = null;
        Type type = new TypeToken<ContentPage>() {}.getType();
        // The keyword is trimmed and URI-encoded; a null keyword becomes an empty search.
        String path = "/content/my?page=1&size=30&status=&keyword=" + Uri.encode(keyword == null ? "" : keyword.trim());
        final int seq = ++wizardContentSeq;
        Api.get(path, type, new Api.Callback<ContentPage>() {
            @Override public void onSuccess(ContentPage data) {
                // Replies arriving after the wizard was dismissed, or to an older search, are ignored.
                if (!isAdded() || getView() == null || !dialog.isShowing() || seq != wizardContentSeq) return;
                List<PublishContentItem> records = data == null ? null : data.records;
                adapter.setItems(records);
                boolean empty = records == null || records.isEmpty();
                state.setText(empty ? "暂无可发布内容" : "");
                state.setVisibility(empty ? View.VISIBLE : View.GONE);
            }

            @Override public void onError(String message, int code) {
                if (!isAdded() || getView() == null || !dialog.isShowing() || seq != wizardContentSeq) return;
                state.setTextColor(ContextCompat.getColor(requireContext(), R.color.danger));
                state.setText(Fmt.safe(message, "内容加载失败，请稍后重试"));
                state.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the user's bound channel accounts into the picker and shows a hint when none are
     * bound.
     */
    private void loadWizardAccounts(BottomSheetDialog dialog, AccountPickAdapter adapter, TextView state,
                                    List<BindAccountItem> selected) {
        if (!isAdded() || getView() == null) return;
        state.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        state.setText("加载中…");
        state.setVisibility(View.VISIBLE);
        Type type = new TypeToken<List<BindAccountItem>>() {}.getType();
        Api.get("/account/list", type, new Api.Callback<List<BindAccountItem>>() {
            @Override public void onSuccess(List<BindAccountItem> data) {
                if (!isAdded() || getView() == null || !dialog.isShowing()) return;
                adapter.setItems(data);
                // Any earlier account choice is cleared because the adapter now holds fresh rows.
                selected.clear();
                boolean empty = data == null || data.isEmpty();
                state.setText(empty ? "还没有绑定渠道账号，请先到「我的」绑定" : "");
                state.setVisibility(empty ? View.VISIBLE : View.GONE);
            }

            @Override public void onError(String message, int code) {
                if (!isAdded() || getView() == null || !dialog.isShowing()) return;
                state.setTextColor(ContextCompat.getColor(requireContext(), R.color.danger));
                state.setText(Fmt.safe(message, "渠道加载失败，请稍后重试"));
                state.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Validates the wizard input in order (content chosen, content publishable, accounts chosen,
     * schedule time), shows the first problem in the error line, and posts only when everything
     * passes.
     */
    private void submitPublish(BottomSheetDialog dialog, MaterialButton submit, TextView error,
                               PublishContentItem content, List<BindAccountItem> accounts,
                               boolean timed, EditText editTime) {
        if (!isAdded() || getView() == null) return;
        error.setVisibility(View.GONE);
        if (content == null || content.id == null) {
            showWizardError(error, "请选择要发布的内容");
            return;
        }
        if (!content.publishable()) {
            showWizardError(error, "仅草稿 / 已确认 / 已发布内容可以发布");
            return;
        }
        if (accounts == null || accounts.isEmpty()) {
            showWizardError(error, "请至少选择一个发布账号");
            return;
        }

        String scheduledAt = null;
        if (timed) {
            String raw = editTime.getText().toString().trim();
            // "yyyy-MM-dd HH:mm" is exactly 16 characters, so any other length is rejected before
            // parsing.
            if (raw.length() != 16) {
                showWizardError(error, "请按 yyyy-MM-dd HH:mm 填写定时时间");
                return;
            }
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            inputFormat.setLenient(false);
            Date parsed;
            try {
                parsed = inputFormat.parse(raw);
            } catch (ParseException e) {
                showWizardError(error, "定时时间格式不正确，请按 yyyy-MM-dd HH:mm 填写");
                return;
            }
            if (parsed == null) {
                showWizardError(error, "定时时间格式不正确，请按 yyyy-MM-dd HH:mm 填写");
                return;
            }
            long now = System.currentTimeMillis();
            // Must be at least 120,000 ms (2 minutes) from now.
            if (parsed.getTime() < now + 120000L) {
                showWizardError(error, "定时时间需至少在 2 分钟后");
                return;
            }
            // Must be at most 604,800,000 ms (7 days) from now.
            if (parsed.getTime() > now + 7L * 24 * 60 * 60 * 1000L) {
                showWizardError(error, "定时发布最多提前 7 天");
                return;
            }
            // Sent in local time with a T separator and no zone, e.g. "yyyy-MM-dd HH:mm" input
            // becomes "yyyy-MM-dd'T'HH:mm".
            SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.CHINA);
            scheduledAt = apiFormat.format(parsed);
        }

        List<Long> accountIds = new ArrayList<>();
        // Accounts without an id are skipped; if that leaves none, the same no-account error
        // appears.
        for (BindAccountItem account : accounts) {
            if (account.id != null) accountIds.add(account.id);
        }
        if (accountIds.isEmpty()) {
            showWizardError(error, "请至少选择一个发布账号");
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("contentId", content.id);
        body.put("accountIds", accountIds);
        // scheduledAt is left out entirely for an immediate publish.
        if (scheduledAt != null) body.put("scheduledAt", scheduledAt);

        Ui.hideKeyboard(editTime);
        // Disabled during the request so double taps cannot create duplicate tasks.
        submit.setEnabled(false);
        submit.setText("提交中…");
        Api.post("/publish/create", body, Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object data) {
                if (!isAdded() || getView() == null) return;
                Ui.toast(requireContext(), "已提交发布");
                dialog.dismiss();
                // Refreshes the task list from page 1 so the new task shows under the current
                // filter.
                reloadFromStart();
            }

            @Override public void onError(String message, int code) {
                // On failure the button is restored and the error shown only if the wizard is
                // still open.
                if (!isAdded() || getView() == null || !dialog.isShowing()) return;
                submit.setEnabled(true);
                submit.setText("提交发布");
                showWizardError(error, Fmt.safe(message, "提交失败，请稍后再试"));
            }
        });
    }

    private void showWizardError(TextView view, String message) {
        if (view == null) return;
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Drops every view and adapter reference; pending callbacks check getView() and adapter, so
     * they return early instead of touching these nulls.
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
    }

    // ===================== 内容选择适配器 =====================
    static class ContentPickAdapter extends RecyclerView.Adapter<ContentPickAdapter.VH> {

        /**
         * Receives the content row the user tapped; it is never called for unpublishable rows.
         */
        interface OnPick {
            void onPick(PublishContentItem item);
        }

        private final List<PublishContentItem> data = new ArrayList<>();
        private final OnPick onPick;
        /**
         * Id of the checked row; compared with equals because ids are boxed and may be null.
         */
        private Long selectedId;

        ContentPickAdapter(OnPick onPick) {
            this.onPick = onPick;
        }

        /**
         * Replacing the rows also clears the checked id, so no row appears selected after a
         * reload.
         */
        void setItems(List<PublishContentItem> items) {
            data.clear();
            selectedId = null;
            if (items != null) data.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_content, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            PublishContentItem item = data.get(position);
            // Unpublishable rows stay visible but dimmed to 45% opacity and cannot be picked.
            boolean selectable = item.publishable();
            boolean selected = item.id != null && item.id.equals(selectedId);

            holder.itemView.setSelected(selected);
            holder.itemView.setAlpha(selectable ? 1f : 0.45f);
            holder.title.setText(Fmt.safe(item.title, "未命名内容"));
            holder.status.setText(item.statusLabel());
            holder.status.setTextColor(item.statusColor());
            holder.meta.setText(item.metaText());
            holder.ai.setVisibility(item.ai() ? View.VISIBLE : View.GONE);
            holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);

            if (!selectable) {
                // The listener is removed explicitly because a recycled holder may still carry one
                // from a selectable row.
                holder.itemView.setOnClickListener(null);
                return;
            }
            holder.itemView.setOnClickListener(v -> {
                selectedId = item.id;
                // A full refresh moves the check mark and selected state from the previous row to
                // this one.
                notifyDataSetChanged();
                if (onPick != null) onPick.onPick(item);
            });
        }

        static class VH extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView status;
            final TextView meta;
            final TextView ai;
            final ImageView check;

            VH(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.publishPickTitle);
                status = itemView.findViewById(R.id.publishPickStatus);
                meta = itemView.findViewById(R.id.publishPickMeta);
                ai = itemView.findViewById(R.id.publishPickAi);
                check = itemView.findViewById(R.id.publishPickCheck);
            }
        }
    }

    // ===================== 接口分页结构 =====================
    private static class PublishPage {
        List<TaskItem> records;
        long total;
        long current;
        long pages;
    }

    /**
     * Paging reply for the content picker; only records is read, since the wizard always asks for
     * page 1.
     */
    private static class ContentPage {
        List<PublishContentItem> records;
        long total;
        long current;
        long pages;
    }
}
