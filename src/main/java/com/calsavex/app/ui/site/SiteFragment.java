/*
 * Shows the user's own sites in a pull-to-refresh list and runs every site action through bottom
 * sheets: a detail sheet for preview, publish, offline and edit, and a create sheet that gathers
 * region, directory and template before posting a creation request. onViewCreated binds the views
 * and starts load, which fetches the list and switches between progress, list, empty and error
 * states. reloadFromStart clears the list and calls load again; it is the shared path after any
 * successful publish, offline or create. Every network callback rechecks isAdded and getView
 * before touching views, because onDestroyView nulls the view fields.
 */
package com.calsavex.app.ui.site;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.model.SiteItem;
import com.calsavex.app.model.SiteTemplateItem;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网站（站点）Tab。
 *
 * 端上只负责拉数据与跳转：
 * <ul>
 *   <li>{@code GET  /site/my}            —— 本人站点列表</li>
 *   <li>{@code GET  /site/templates}     —— 模板列表（创建弹窗用）</li>
 *   <li>{@code GET  /site/regions}       —— 省 / 市地区列表（?parent= 取下级）</li>
 *   <li>{@code POST /site/check-dir}     —— 检测目录是否可用</li>
 *   <li>{@code POST /site/create}        —— 基于模板建站</li>
 *   <li>{@code POST /site/publish|offline/{id}} —— 发布 / 下线</li>
 * </ul>
 * 创建成功后刷新列表。
 */
public class SiteFragment extends Fragment {

    /**
     * These view references are bound in onViewCreated and set to null in onDestroyView, so any
     * code that can run after the view is gone, such as a late network callback, must check
     * isAdded and getView before using them.
     */
    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ProgressBar progress;
    private LinearLayout emptyBox;
    private TextView emptyTitle;
    private TextView emptyDesc;
    private LinearLayout errorBox;
    private TextView errorText;

    /**
     * The adapter's item count drives two choices in load: whether a full-page spinner appears,
     * and whether a failure replaces the page with the error box or only shows a toast. It is also
     * nulled in onDestroyView, which is why load and updateEmpty test it for null.
     */
    private SiteAdapter adapter;

    /** 递增请求序号：快速下拉刷新时丢弃过期响应，避免后发先至。 */
    private int requestSeq;

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_site, container, false);
    }

    /**
     * The adapter must be created before the final load(true), because load returns at once while
     * adapter is null. Tapping a row hands its SiteItem to showDetail.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipe = view.findViewById(R.id.siteSwipe);
        list = view.findViewById(R.id.siteList);
        progress = view.findViewById(R.id.siteProgress);
        emptyBox = view.findViewById(R.id.siteEmpty);
        emptyTitle = view.findViewById(R.id.siteEmptyTitle);
        emptyDesc = view.findViewById(R.id.siteEmptyDesc);
        errorBox = view.findViewById(R.id.siteError);
        errorText = view.findViewById(R.id.siteErrorText);

        adapter = new SiteAdapter(this::showDetail);

        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.primary));
        // Pull-to-refresh calls load without clearing, so the current rows stay on screen and only
        // the swipe indicator shows progress.
        swipe.setOnRefreshListener(() -> load(false));

        // Retry goes through reloadFromStart rather than load so the list is emptied first, and
        // the full-page progress then appears in place of the error box.
        view.findViewById(R.id.siteErrorRetry).setOnClickListener(v -> reloadFromStart());
        view.findViewById(R.id.siteCreate).setOnClickListener(v -> showCreate());

        // On the first load the adapter is empty, so resetLoader true shows the full-page progress
        // bar.
        load(true);
    }

    /** 清空后重新拉取（出错重试 / 操作成功后复用）。 */
    private void reloadFromStart() {
        // Clearing the items first makes getItemCount return 0, so the following load shows the
        // full-page progress and, if it fails, the error box instead of a toast.
        if (adapter != null) {
            adapter.setItems(null);
        }
        if (emptyBox != null) {
            emptyBox.setVisibility(View.GONE);
        }
        if (errorBox != null) {
            errorBox.setVisibility(View.GONE);
        }
        load(true);
    }

    /** 拉取本人站点列表；{@code resetLoader} 为 true 且列表为空时显示整页转圈。 */
    private void load(boolean resetLoader) {
        // When the view is not attached, no request is sent and requestSeq is left unchanged.
        if (!isAdded() || getView() == null || adapter == null) {
            return;
        }
        // Each call takes a new sequence number, and callbacks whose seq no longer equals
        // requestSeq are dropped. For example, two quick refreshes get seq 1 and 2; if response 1
        // arrives after response 2 it is ignored, so the list keeps the data of request 2.
        final int seq = ++requestSeq;

        errorBox.setVisibility(View.GONE);
        // The spinner shows only when a reset is asked for and nothing is listed yet; a refresh
        // over existing rows leaves them visible.
        if (resetLoader && adapter.getItemCount() == 0) {
            progress.setVisibility(View.VISIBLE);
        }

        Api.get("/site/my", new TypeToken<List<SiteItem>>() {}.getType(),
                new Api.Callback<List<SiteItem>>() {
                    @Override
                    public void onSuccess(List<SiteItem> data) {
                        // A stale or late response returns here without touching progress or the
                        // swipe indicator; the newest request's callback is the one that clears
                        // them.
                        if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) {
                            return;
                        }
                        // Both indicators are cleared whichever one started this load, since the
                        // caller may have been a swipe or a reset.
                        progress.setVisibility(View.GONE);
                        if (swipe != null) {
                            swipe.setRefreshing(false);
                        }
                        // setItems runs before updateEmpty so the empty state is judged on the new
                        // count.
                        adapter.setItems(data);
                        updateEmpty();
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded() || getView() == null || adapter == null || seq != requestSeq) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        if (swipe != null) {
                            swipe.setRefreshing(false);
                        }
                        final String msg = Fmt.safe(message, "加载失败，请稍后重试");
                        // With nothing listed, the error box replaces the page and offers retry;
                        // with rows already showing, they are kept and only a toast reports the
                        // failure.
                        if (adapter.getItemCount() == 0) {
                            // The empty box is hidden so the empty and error states never show
                            // together.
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
     * The empty box is visible only at zero items; its title and description are set each time it
     * is shown.
     */
    private void updateEmpty() {
        if (adapter == null || emptyBox == null) {
            return;
        }
        final boolean empty = adapter.getItemCount() == 0;
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) {
            return;
        }
        emptyTitle.setText("还没有站点");
        emptyDesc.setText("点右上角「新建站点」，AI 帮你生成企业官网");
    }

    /** 站点详情：预览 / 发布 / 下线 / 去编辑。 */
    private void showDetail(@Nullable SiteItem site) {
        // A null site or a detached fragment opens no sheet.
        if (!isAdded() || site == null) {
            return;
        }
        final View sheet = LayoutInflater.from(requireContext())
                .inflate(R.layout.site_sheet_detail, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);
        // The sheet background is swapped in the show listener, once the Material bottom sheet
        // container exists; findViewById can return null there, hence the guard.
        dialog.setOnShowListener(d -> {
            View bg = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bg != null) {
                bg.setBackgroundResource(R.drawable.task_sheet_bg);
            }
        });

        ((TextView) sheet.findViewById(R.id.siteSheetTitle)).setText(site.titleText());
        ((TextView) sheet.findViewById(R.id.siteSheetTemplate)).setText(
                Fmt.safe(site.templateName, Fmt.safe(site.templateCode, "-")));

        final TextView statusView = sheet.findViewById(R.id.siteSheetStatus);
        statusView.setText(site.statusLabel());
        statusView.setTextColor(site.statusColor());

        // Null visit counters display as 0. The online-time line below shows 未上线 whenever
        // Fmt.timeAgo returns empty text for onlineAt.
        final long pv = site.visitPv == null ? 0L : site.visitPv;
        final long uv = site.visitUv == null ? 0L : site.visitUv;
        ((TextView) sheet.findViewById(R.id.siteSheetVisit)).setText(
                "PV " + Fmt.compact(pv) + " / UV " + Fmt.compact(uv));
        ((TextView) sheet.findViewById(R.id.siteSheetOnlineAt)).setText(
                Fmt.timeAgo(site.onlineAt).isEmpty() ? "未上线" : Fmt.timeAgo(site.onlineAt));

        final TextView urlView = sheet.findViewById(R.id.siteSheetUrl);
        // With no url the text shows "-", it gets no click listener and the preview button below
        // is hidden; with a url, both the text and the button open the same WebActivity preview.
        final String url = Fmt.safe(site.url, "");
        urlView.setText(url.isEmpty() ? "-" : url);
        if (!url.isEmpty()) {
            urlView.setOnClickListener(v ->
                    WebActivity.open(requireContext(), url, "网站预览"));
        }

        final MaterialButton preview = sheet.findViewById(R.id.siteSheetPreview);
        if (url.isEmpty()) {
            preview.setVisibility(View.GONE);
        } else {
            preview.setText("打开网站");
            preview.setOnClickListener(v ->
                    WebActivity.open(requireContext(), url, "网站预览"));
        }

        final MaterialButton publish = sheet.findViewById(R.id.siteSheetPublish);
        final MaterialButton offline = sheet.findViewById(R.id.siteSheetOffline);
        // Only draft or offline sites can be published and only online ones taken offline; any
        // other status, null included, hides both buttons. For example, status "online" shows only
        // the offline button.
        final boolean canPublish = "draft".equals(site.status)
                || "offline".equals(site.status);
        final boolean canOffline = "online".equals(site.status);
        publish.setVisibility(canPublish ? View.VISIBLE : View.GONE);
        offline.setVisibility(canOffline ? View.VISIBLE : View.GONE);
        // If id is null the visible button gets no listener, so tapping it does nothing.
        if (canPublish && site.id != null) {
            publish.setOnClickListener(v -> submitAction(
                    dialog, publish, "publish", site.id, "发布上线", "已发布上线"));
        }
        if (canOffline && site.id != null) {
            offline.setOnClickListener(v -> submitAction(
                    dialog, offline, "offline", site.id, "下线", "站点已下线"));
        }

        final MaterialButton edit = sheet.findViewById(R.id.siteSheetEdit);
        // Editing opens a web editor page keyed by the site id, so the button is hidden when there
        // is no id.
        if (site.id == null) {
            edit.setVisibility(View.GONE);
        } else {
            edit.setOnClickListener(v ->
                    WebActivity.open(requireContext(),
                            "https://app.example/site-editor?siteId=" + site.id,
                            "编辑网站"));
        }

        sheet.findViewById(R.id.siteSheetClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** 提交发布 / 下线（{@code action} 任一路径，body 为空对象）。 */
    private void submitAction(BottomSheetDialog dialog, MaterialButton button,
                              String action, long id, String restoreLabel, String successToast) {
        // The button is disabled and relabelled at once so repeated taps cannot send a second
        // request while one is pending. Because its original text is not saved, restoreLabel supplies
        // the label restored on error.
        button.setEnabled(false);
        button.setText("处理中…");

        // Example: action "publish" with id 42 posts an empty map to "/site/publish/42".
        String path = "/site/" + action + "/" + id;
        Api.post(path, new HashMap<>(), Object.class, new Api.Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                // On success the sheet closes and reloadFromStart refetches the whole list, so the
                // row picks up the new status from the server.
                if (!isAdded() || getView() == null) {
                    return;
                }
                Ui.toast(requireContext(), successToast);
                dialog.dismiss();
                reloadFromStart();
            }

            @Override
            public void onError(String message, int code) {
                if (!isAdded() || getView() == null) {
                    return;
                }
                // On failure the sheet stays open with its button re-enabled, so the user can try
                // again.
                button.setEnabled(true);
                button.setText(restoreLabel);
                Ui.toast(requireContext(), Fmt.safe(message, "操作失败，请稍后再试"));
            }
        });
    }

    /**
     * 新建站点。流程：选地区 → 填目录（可检测可用）→ 选模板 → 建站 → 刷新列表。
     */
    private void showCreate() {
        // Opens the create sheet. Region, directory and template are gathered here, and nothing is
        // sent until submit or the directory check is tapped.
        if (!isAdded()) {
            return;
        }
        final View sheet = LayoutInflater.from(requireContext())
                .inflate(R.layout.site_sheet_create, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> {
            View bg = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bg != null) {
                bg.setBackgroundResource(R.drawable.task_sheet_bg);
            }
        });

        final MaterialButton provinceBtn = sheet.findViewById(R.id.siteCreateProvince);
        final MaterialButton cityBtn = sheet.findViewById(R.id.siteCreateCity);
        final TextView regionHint = sheet.findViewById(R.id.siteCreateRegionHint);
        final EditText dirInput = sheet.findViewById(R.id.siteCreateDir);
        final MaterialButton checkBtn = sheet.findViewById(R.id.siteCreateCheckDir);
        final TextView dirResult = sheet.findViewById(R.id.siteCreateDirResult);
        final TextView templateHint = sheet.findViewById(R.id.siteCreateTemplateHint);
        final LinearLayout templateRow = sheet.findViewById(R.id.siteCreateTemplateRow);
        final TextView createError = sheet.findViewById(R.id.siteCreateError);
        final MaterialButton submit = sheet.findViewById(R.id.siteCreateSubmit);

        // 已选地区 / 模板（弹窗内共享）
        final String[] province = {""};
        // One-element arrays let the listeners below record the chosen province, city and
        // template, since locals captured by lambdas must be effectively final; the values live
        // only as long as this sheet.
        final String[] city = {""};
        final SiteTemplateItem[] picked = {null};

        // Picking a province resets the city and hides any earlier directory check result, because
        // that result belonged to the old region. The parent argument is unused for the province
        // list.
        provinceBtn.setOnClickListener(v -> pickRegion(true, "", name -> {
            if (!isAdded() || getView() == null) {
                return;
            }
            province[0] = name;
            city[0] = "";
            updateRegion(provinceBtn, cityBtn, regionHint, province[0], "");
            dirResult.setVisibility(View.GONE);
        }));
        cityBtn.setOnClickListener(v -> {
            // The city list needs a parent, so tapping the city button before choosing a province
            // only shows a toast.
            if (province[0].isEmpty()) {
                Ui.toast(requireContext(), "请先选择省份");
                return;
            }
            pickRegion(false, province[0], name -> {
                if (!isAdded() || getView() == null) {
                    return;
                }
                city[0] = name;
                updateRegion(provinceBtn, cityBtn, regionHint, province[0], city[0]);
                dirResult.setVisibility(View.GONE);
            });
        });

        // The region string is computed at tap time, so the check always uses the current
        // selection.
        checkBtn.setOnClickListener(v ->
                checkDir(checkBtn, dirInput, dirResult, createError,
                        regionOf(province[0], city[0])));

        // Submit validates region, then directory, then template, and the first failure shows its
        // message and stops. A prior directory check is not required.
        submit.setOnClickListener(v -> {
            final String region = regionOf(province[0], city[0]);
            final String dir = dirInput.getText().toString().trim();
            if (region.isEmpty()) {
                showError(createError, "请先选择地区");
                return;
            }
            if (dir.isEmpty()) {
                showError(createError, "请填写企业目录名");
                return;
            }
            if (picked[0] == null) {
                showError(createError, "请选择一套模板");
                return;
            }
            createError.setVisibility(View.GONE);
            Ui.hideKeyboard(dirInput);

            submit.setEnabled(false);
            submit.setText("生成中…");

            // Body keys are templateCode, regionDomain in the regionOf form such as
            // "ProvinceA/CityB", and dirPath; the check-dir request sends the same directory under
            // the key "dir".
            Map<String, Object> params = new HashMap<>();
            params.put("templateCode", picked[0].templateCode);
            params.put("regionDomain", region);
            params.put("dirPath", dir);

            Api.post("/site/create", params, Object.class, new Api.Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    if (!isAdded() || getView() == null) {
                        return;
                    }
                    // The sheet closes before the list reload, so the new site appears in the
                    // fresh list.
                    dialog.dismiss();
                    Ui.toast(requireContext(), "网站已生成");
                    reloadFromStart();
                }

                @Override
                public void onError(String message, int code) {
                    if (!isAdded() || getView() == null) {
                        return;
                    }
                    // On failure the label is restored to the fixed submit text and the error
                    // stays inside the open sheet, keeping all selections.
                    submit.setEnabled(true);
                    submit.setText("立即生成网站");
                    showError(createError, Fmt.safe(message, "建站失败，请稍后再试"));
                }
            });
        });

        // Templates are requested when the sheet is built; the callbacks drop their results if the
        // sheet has been closed.
        loadTemplates(dialog, templateHint, templateRow, picked);

        dialog.show();
    }

    /**
     * Builds the region string: an empty or null province gives "" even if a city is set; a
     * province alone gives "ProvinceA"; with a city it gives "ProvinceA/CityB".
     */
    private static String regionOf(String province, String city) {
        if (province == null || province.isEmpty()) {
            return "";
        }
        return city == null || city.isEmpty() ? province : province + "/" + city;
    }

    /**
     * Expects non-null strings; empty values show the placeholder labels, and the hint uses
     * regionOf so it matches what is sent to the server.
     */
    private static void updateRegion(MaterialButton provinceBtn, MaterialButton cityBtn,
                                     TextView hint, String province, String city) {
        provinceBtn.setText(province.isEmpty() ? "选择省份" : province);
        cityBtn.setText(city.isEmpty() ? "选择城市（可选）" : city);
        hint.setText(province.isEmpty()
                ? "尚未选择地区"
                : "当前地区：" + regionOf(province, city));
    }

    /** 检测目录可用性。 */
    private void checkDir(MaterialButton button, EditText dirInput,
                          TextView result, TextView error, String region) {
        // Validates in the same order as submit, region before directory, and sends nothing if
        // either is empty.
        final String dir = dirInput.getText().toString().trim();
        if (region.isEmpty()) {
            showError(error, "请先选择地区");
            return;
        }
        if (dir.isEmpty()) {
            showError(error, "请填写企业目录名");
            return;
        }
        error.setVisibility(View.GONE);
        Ui.hideKeyboard(dirInput);

        // The button stays disabled until either callback restores it to the check label.
        button.setEnabled(false);
        button.setText("检测中…");

        // Body keys here are regionDomain and dir.
        Map<String, Object> params = new HashMap<>();
        params.put("regionDomain", region);
        params.put("dir", dir);

        Api.post("/site/check-dir", params, DirCheck.class, new Api.Callback<DirCheck>() {
            @Override
            public void onSuccess(DirCheck data) {
                if (!isAdded() || getView() == null) {
                    return;
                }
                button.setEnabled(true);
                button.setText("检测可用");
                // Only an explicit TRUE counts as available, so a null field is shown as
                // unavailable in danger color. The server's reason wins when present; otherwise
                // the text depends on availability, and a null body shows the failure text.
                final boolean available = data != null && Boolean.TRUE.equals(data.available);
                final String msg = data == null
                        ? "检测失败，请稍后重试"
                        : Fmt.safe(data.reason, available ? "名称可用" : "该目录不可用");
                result.setText(msg);
                result.setTextColor(ContextCompat.getColor(requireContext(),
                        available ? R.color.success : R.color.danger));
                result.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message, int code) {
                if (!isAdded() || getView() == null) {
                    return;
                }
                button.setEnabled(true);
                button.setText("检测可用");
                result.setText(Fmt.safe(message, "检测失败，请稍后重试"));
                result.setTextColor(ContextCompat.getColor(requireContext(), R.color.danger));
                result.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 加载模板（一页 50 条）铺成横向 chip 行；点选 → 标记 picked[0]。 */
    private void loadTemplates(BottomSheetDialog dialog, TextView hint,
                               LinearLayout row, SiteTemplateItem[] picked) {
        // The hint's retry listener is cleared so tapping it during loading cannot start a second
        // request.
        hint.setText("正在加载模板…");
        hint.setOnClickListener(null);

        Api.get("/site/templates?page=1&size=50", new TypeToken<TemplatePage>() {}.getType(),
                new Api.Callback<TemplatePage>() {
                    @Override
                    public void onSuccess(@Nullable TemplatePage data) {
                        // If the sheet has been closed meanwhile, no cards are built.
                        if (!isAdded() || getView() == null || !dialog.isShowing()) {
                            return;
                        }
                        // The row is emptied before filling, so a retry after an error never
                        // leaves duplicate cards.
                        List<SiteTemplateItem> records = data == null ? null : data.records;
                        row.removeAllViews();
                        if (records == null || records.isEmpty()) {
                            hint.setText("暂无可用模板");
                            return;
                        }
                        hint.setText("请选择一套模板（左右滑动查看更多）");
                        for (final SiteTemplateItem tpl : records) {
                            // Null entries are skipped instead of rendered as empty cards.
                            if (tpl == null) {
                                continue;
                            }
                            final View card = LayoutInflater.from(requireContext())
                                    .inflate(R.layout.item_site_template, row, false);
                            ((TextView) card.findViewById(R.id.siteTplName)).setText(
                                    Fmt.safe(tpl.name, Fmt.safe(tpl.templateCode, "未命名模板")));
                            ((TextView) card.findViewById(R.id.siteTplIndustry)).setText(
                                    Fmt.safe(tpl.industry, "通用行业"));
                            final TextView desc = card.findViewById(R.id.siteTplDesc);
                            // The description falls back from descShort to styleDesc to empty
                            // text, and the view is hidden when nothing is left.
                            final String d = Fmt.safe(tpl.descShort,
                                    Fmt.safe(tpl.styleDesc, ""));
                            desc.setText(d);
                            desc.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);

                            // The recommend badge shows only when isRecommended is non-null and
                            // greater than 0.
                            card.findViewById(R.id.siteTplRecommend).setVisibility(
                                    tpl.isRecommended != null && tpl.isRecommended > 0
                                            ? View.VISIBLE : View.GONE);
                            card.setSelected(false);

                            // A tap records the template in picked[0], then walks every card in
                            // the row so only the tapped one is selected and colored primary, and
                            // the rest return to the normal text color.
                            card.setOnClickListener(v -> {
                                picked[0] = tpl;
                                // 单选点亮
                                for (int i = 0; i < row.getChildCount(); i++) {
                                    View child = row.getChildAt(i);
                                    child.setSelected(child == v);
                                    ((TextView) child.findViewById(R.id.siteTplName)).setTextColor(
                                            ContextCompat.getColor(requireContext(),
                                                    child == v ? R.color.primary : R.color.text_primary));
                                }
                                hint.setText("已选择：" + Fmt.safe(tpl.name,
                                        Fmt.safe(tpl.templateCode, "模板")));
                            });
                            row.addView(card);
                        }
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded() || getView() == null || !dialog.isShowing()) {
                            return;
                        }
                        // On failure the hint becomes a tap target that calls loadTemplates again
                        // with the same row and picked array.
                        hint.setText(Fmt.safe(message, "模板加载失败，点此重试"));
                        hint.setOnClickListener(v -> loadTemplates(dialog, hint, row, picked));
                    }
                });
    }

    /**
     * Null views are ignored; otherwise the message is set and made visible.
     */
    private void showError(TextView view, String message) {
        if (view == null) {
            return;
        }
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    /** 地区选择结果回调。 */
    private interface OnRegionPicked {
        /**
         * Receives the trimmed region name the user tapped.
         */
        void onPicked(String name);
    }

    /** 弹地区选择底部 sheet，{@code isProvince} 决定拉省 / 拉市，结果回调 onPicked。 */
    private void pickRegion(boolean isProvince, String parent, OnRegionPicked onPicked) {
        // Builds the picker sheet in code and shows it before the request, so the loading row is
        // visible while waiting.
        if (!isAdded()) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext());

        // Sheet 内容：标题 + 加载中 → 动态 chip 列表。
        final LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.msg_sheet_bg);
        // Side padding is 20dp, top 8dp and bottom 24dp, all converted through Ui.dp.
        final int pad = Ui.dp(requireContext(), 20);
        container.setPadding(pad, Ui.dp(requireContext(), 8), pad, Ui.dp(requireContext(), 24));

        // A 36 by 4 dp drag handle centered at the top of the sheet.
        final View handle = new View(requireContext());
        handle.setBackgroundResource(R.drawable.task_handle);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(
                Ui.dp(requireContext(), 36), Ui.dp(requireContext(), 4));
        handleLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        container.addView(handle, handleLp);

        final TextView title = new TextView(requireContext());
        title.setText(isProvince ? "选择省份" : "选择城市");
        title.setTextSize(18);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = Ui.dp(requireContext(), 16);
        container.addView(title, titleLp);

        final LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        final TextView loading = new TextView(requireContext());
        loading.setText("加载中…");
        loading.setTextSize(14);
        loading.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        loading.setPadding(0, Ui.dp(requireContext(), 16), 0, Ui.dp(requireContext(), 16));
        rows.addView(loading);

        // ScrollView 包裹 rows：省份列表超过屏幕时可滚
        final ScrollView scroll = new ScrollView(requireContext());
        // The scroll bar is turned off; the list scrolls without one.
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(rows);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollLp.topMargin = Ui.dp(requireContext(), 8);
        container.addView(scroll, scrollLp);

        dialog.setContentView(container);
        // The Material sheet container gets the same background as the content once the dialog is
        // shown, guarded because the lookup can return null.
        dialog.setOnShowListener(d -> {
            View bg = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bg != null) {
                bg.setBackgroundResource(R.drawable.msg_sheet_bg);
            }
        });
        dialog.show();

        // The province list is requested without a parameter; the city list passes the province
        // through Uri.encode, so non-ASCII and reserved characters are escaped in the query.
        String url = isProvince ? "/site/regions" : "/site/regions?parent=" + Uri.encode(parent);
        Api.get(url, new TypeToken<List<String>>() {}.getType(),
                new Api.Callback<List<String>>() {
                    @Override
                    public void onSuccess(@Nullable List<String> data) {
                        // If the picker was closed first, the result is dropped and onPicked is
                        // never called.
                        if (!isAdded() || getView() == null || !dialog.isShowing()) {
                            return;
                        }
                        // Removes the loading row before adding the results or the empty message.
                        rows.removeAllViews();
                        if (data == null || data.isEmpty()) {
                            rows.addView(regionEmpty("暂无地区数据"));
                            return;
                        }
                        // Null names and names that are blank after trimming are skipped; the
                        // trimmed name is what is shown and what onPicked receives.
                        for (String name : data) {
                            if (name == null) {
                                continue;
                            }
                            final String area = name.trim();
                            if (area.isEmpty()) {
                                continue;
                            }
                            final TextView item = new TextView(requireContext());
                            item.setText(area);
                            item.setTextSize(15);
                            item.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
                            item.setPadding(Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 12),
                                    Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 12));
                            item.setBackgroundResource(R.drawable.bg_chip);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.bottomMargin = Ui.dp(requireContext(), 6);
                            item.setLayoutParams(lp);
                            // The picker is dismissed before the callback runs, so the create
                            // sheet beneath is the one updated.
                            item.setOnClickListener(v -> {
                                dialog.dismiss();
                                if (onPicked != null) {
                                    onPicked.onPicked(area);
                                }
                            });
                            rows.addView(item);
                        }
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded() || getView() == null || !dialog.isShowing()) {
                            return;
                        }
                        // The error replaces the loading row with a message; there is no retry
                        // here, so the user closes and reopens the picker.
                        rows.removeAllViews();
                        rows.addView(regionEmpty(Fmt.safe(message, "地区加载失败，请稍后重试")));
                    }
                });
    }

    /**
     * Builds the centered grey message row used for empty or failed region lists.
     */
    private TextView regionEmpty(String msg) {
        final TextView t = new TextView(requireContext());
        t.setText(msg);
        t.setTextSize(14);
        t.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(0, Ui.dp(requireContext(), 24), 0, Ui.dp(requireContext(), 24));
        return t;
    }

    /** 视图销毁时清引用，避免泄漏。 */
    @Override
    public void onDestroyView() {
        // After this, the adapter and view fields are null, which is why load, updateEmpty and
        // reloadFromStart test them before use.
        super.onDestroyView();
        swipe = null;
        list = null;
        progress = null;
        emptyBox = null;
        emptyTitle = null;
        emptyDesc = null;
        errorBox = null;
        errorText = null;
        adapter = null;
    }

    // ---------- 数据类 ----------

    /** {@code GET /site/templates} 分页返回体。 */
    private static class TemplatePage {
        /**
         * records holds the templates that loadTemplates turns into cards; a null list shows the
         * no-template hint.
         */
        List<SiteTemplateItem> records;
        long total;
    }

    /** {@code POST /site/check-dir} 返回体。 */
    private static class DirCheck {
        /**
         * available is a Boolean object, so a missing value stays null and checkDir treats it as
         * unavailable.
         */
        Boolean available;
        Boolean needTrademark;
        String reason;
        String dir;
    }
}
