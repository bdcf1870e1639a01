/*
 * Shows the signed-in user's profile page: name, masked phone, role and verification badges,
 * credit balance, current plan and avatar, plus rows that open native pages or in-app web pages.
 * Display always comes from Session, so render can run at any time and shows whatever has been
 * cached so far. loadData fires three independent requests, and each success writes into Session
 * and calls render again. The shared pending counter stops the pull-to-refresh spinner only once
 * all three have answered. Logout clears Session and replaces the whole task with the login
 * screen.
 */
package com.calsavex.app.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.core.AppInfo;
import com.calsavex.app.core.RoleConfig;
import com.calsavex.app.core.Session;
import com.calsavex.app.core.TokenStore;
import com.calsavex.app.core.UpdateManager;
import com.calsavex.app.model.CreditSummary;
import com.calsavex.app.model.PlanInfo;
import com.calsavex.app.model.UserInfo;
import com.calsavex.app.model.VersionManifest;
import com.calsavex.app.ui.LoginActivity;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.WebActivity;
import com.calsavex.app.ui.account.AccountFragment;
import com.calsavex.app.ui.data.DataFragment;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.util.HashMap;
import java.util.Locale;

/** 「我的」页：用户信息头 / 资产 / 快捷入口 / 更多列表 / 设置 / 退出登录 */
public class MineFragment extends Fragment {
    /**
     * Base prefixed to every relative path passed to WebActivity, so row paths such as "/leads"
     * must start with a slash.
     */
    private static final String WEB_ROOT = "https://ai.brand.example";

    private ImageView avatar;
    private TextView avatarFallback;
    private TextView nameView, phoneView, roleTag, realnamePill, enterprisePill, creditsTotal, creditsYuan, planLabel;
    private SwipeRefreshLayout swipe;
    /**
     * Count of outstanding requests from every loadData still answering; each callback, success or
     * error, lowers it by one through done.
     */
    private int pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        swipe = v.findViewById(R.id.mineSwipe);
        avatar        = v.findViewById(R.id.mineAvatar);
        avatarFallback= v.findViewById(R.id.mineAvatarFallback);
        nameView      = v.findViewById(R.id.mineName);
        phoneView     = v.findViewById(R.id.minePhone);
        roleTag       = v.findViewById(R.id.mineRoleTag);
        realnamePill  = v.findViewById(R.id.minePillRealname);
        enterprisePill= v.findViewById(R.id.minePillEnterprise);
        creditsTotal  = v.findViewById(R.id.mineCreditsTotal);
        creditsYuan   = v.findViewById(R.id.mineCreditsYuan);
        planLabel     = v.findViewById(R.id.minePlanLabel);
        ((TextView) v.findViewById(R.id.mineVersionValue)).setText("v" + AppInfo.VERSION);

        // A pull gesture re-runs the same three requests that onResume and onHiddenChanged
        // trigger.
        swipe.setOnRefreshListener(this::loadData);

        // 账号、数据报表走原生页面；内容、视频、站点、GEO 入口隐藏；其它入口打开对应网页。
        bindPage(v, R.id.rowAccount, new AccountFragment());
        hideRow(v, R.id.rowContent);
        hideRow(v, R.id.rowVideo);
        hideRow(v, R.id.rowSite);
        hideRow(v, R.id.rowGeo);
        bindPage(v, R.id.rowReport, new DataFragment());
        bindRow(v, R.id.rowMessages,  "/notifications",  "消息中心");
        bindRow(v, R.id.rowSettings,  "/settings",       "账号设置");
        bindRow(v, R.id.rowDownload,  "/download-app",   "客户端下载");

        // Agent 提示开关，状态保存在本地偏好
        SwitchMaterial swHint = v.findViewById(R.id.swAgentHint);
        if (swHint != null) {
            // Same preference file and key that render reads back, with true as the default when
            // nothing has been stored yet.
            SharedPreferences ui = requireContext().getSharedPreferences("qps_ui", Context.MODE_PRIVATE);
            swHint.setChecked(ui.getBoolean("agent_hint_on", true));
            swHint.setOnCheckedChangeListener((b, on) -> ui.edit().putBoolean("agent_hint_on", on).apply());
        }

        buildMoreList(v.findViewById(R.id.mineMoreList));

        v.findViewById(R.id.rowUpdate).setOnClickListener(x -> checkUpdate());
        v.findViewById(R.id.rowAbout).setOnClickListener(x -> showAbout());
        v.findViewById(R.id.mineCreditsDetail).setOnClickListener(x ->
                WebActivity.open(requireContext(), WEB_ROOT + "/credits", "轻币明细"));
        v.findViewById(R.id.minePlans).setOnClickListener(x ->
                WebActivity.open(requireContext(), WEB_ROOT + "/plans", "套餐升级"));
        v.findViewById(R.id.btnLogout).setOnClickListener(x -> confirmLogout());

        Ui.pressEffect(v.findViewById(R.id.mineProfileCard));
        Ui.pressEffect(v.findViewById(R.id.mineAssetsCard));

        // Draws immediately from cached Session data, before any network answer arrives.
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run when no view exists; render and the requests' render calls touch the
        // view fields, so both are skipped then.
        if (getView() == null) return;
        render();
        loadData();
    }

    private void bindPage(View v, int rowId, Fragment page) {
        v.findViewById(rowId).setOnClickListener(x -> {
            // The click can arrive after detachment, or while the fragment is hosted by another
            // activity; in either case nothing opens.
            if (isAdded() && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openPage(page);
            }
        });
    }

    private void buildMoreList(View host) {
        if (host == null || !isAdded()) return;
        LinearLayout list = (LinearLayout) host;
        // Clearing first keeps a repeated call from appending a second copy of the rows.
        list.removeAllViews();
        String[][] rows = {
                {"/leads","线索管理"},
                {"/interactions","账号互动"},
                {"/assets","素材库"},
                {"/knowledge","知识库"},
                {"/learning","学习中心"},
                {"/referral","推荐有礼"},
                {"/orders","订单与发票"},
                {"/audit-logs","操作记录"},
        };
        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (String[] r : rows) {
            View row = inf.inflate(R.layout.mine_row, list, false);
            ((TextView) row.findViewById(R.id.mineRowTitle)).setText(r[1]);
            ((ImageView) row.findViewById(R.id.mineRowIcon)).setImageResource(R.drawable.ic_article);
            // Copied into locals so each click lambda captures its own row's path and title.
            String path = r[0];
            String title = r[1];
            row.setOnClickListener(x -> WebActivity.open(requireContext(), WEB_ROOT + path, title));
            list.addView(row);
        }
    }

    private void bindRow(View v, int rowId, String path, String title) {
        v.findViewById(rowId).setOnClickListener(x ->
                WebActivity.open(requireContext(), WEB_ROOT + path, title));
    }

    private void hideRow(View v, int rowId) {
        View row = v.findViewById(rowId);
        if (row != null) row.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the hosting activity shows this fragment again after hiding it, onResume does not
        // fire, so the data is refreshed here instead.
        if (!hidden && isAdded()) loadData();
    }

    private void loadData() {
        // Adds 3 to the count, so replies still owed by an earlier call keep counting too; e.g.
        // success, error, success takes it 3→2→1→0, and only at 0 does done stop the spinner.
        pending += 3;
        Api.get("/user/info", UserInfo.class, new Api.Callback<UserInfo>() {
            // A null user is not stored, so the previous Session user stays on screen; render
            // still runs.
            @Override public void onSuccess(UserInfo u) { if (u != null) Session.get().setUser(u); render(); done(); }
            @Override public void onError(String m, int c) { done(); }
        });
        Api.get("/credit/summary", CreditSummary.class, new Api.Callback<CreditSummary>() {
            @Override public void onSuccess(CreditSummary c) { Session.get().setCredits(c); render(); done(); }
            @Override public void onError(String m, int c) { done(); }
        });
        Api.get("/plan/current", PlanInfo.class, new Api.Callback<PlanInfo>() {
            @Override public void onSuccess(PlanInfo p) { Session.get().setPlan(p); render(); done(); }
            @Override public void onError(String m, int c) { done(); }
        });
    }

    /**
     * Each request answers once, so the count ends at 0 when every call's replies are in.
     */
    private void done() { if (--pending <= 0 && swipe != null) swipe.setRefreshing(false); }

    private void render() {
        if (getView() == null) return;
        SwitchMaterial swHint = getView().findViewById(R.id.swAgentHint);
        if (swHint != null) {
            SharedPreferences ui = requireContext().getSharedPreferences("qps_ui", Context.MODE_PRIVATE);
            boolean on = ui.getBoolean("agent_hint_on", true);
            // setChecked fires the change listener, which writes the preference again; comparing
            // first skips that write when the stored state is already shown.
            if (swHint.isChecked() != on) swHint.setChecked(on);
        }
        UserInfo u = Session.get().user();
        // shownName is only called for a non-null user; otherwise a fixed default name is shown,
        // and its first character becomes the avatar letter.
        String shown = u == null ? "轻品社用户" : u.shownName();
        nameView.setText(shown);
        avatarFallback.setText(initialOf(shown));

        String phone = u != null ? u.phone : null;
        // Falls back to the phone held by TokenStore when the user record has none, and to an
        // empty string when there is no TokenStore.
        if (phone == null || phone.isEmpty()) {
            TokenStore ts = TokenStore.get();
            phone = ts == null ? "" : ts.phone();
        }
        String masked = Fmt.maskPhone(phone);
        // An empty masked result shows the "not bound" text instead of a blank line.
        phoneView.setText(masked.isEmpty() ? "未绑定手机号" : masked);

        boolean customer = RoleConfig.isCustomer(u);
        // Customers get no role tag; for everyone else the tag text comes from
        // RoleConfig.portalLabel.
        roleTag.setVisibility(customer ? View.GONE : View.VISIBLE);
        if (!customer) roleTag.setText(RoleConfig.portalLabel(u));

        boolean real = u != null && u.realnameVerified;
        realnamePill.setText(real ? "已实名" : "未实名");
        realnamePill.setBackgroundResource(real ? R.drawable.mine_pill_success : R.drawable.mine_pill_warning);
        realnamePill.setTextColor(ContextCompat.getColor(requireContext(),
                real ? R.color.success : R.color.warning));

        // The enterprise badge needs a non-empty company name, not just an enterprise object.
        boolean hasEnterprise = u != null && u.enterprise != null && u.enterprise.companyName != null && !u.enterprise.companyName.isEmpty();
        enterprisePill.setVisibility(hasEnterprise ? View.VISIBLE : View.GONE);

        CreditSummary c = Session.get().credits();
        double total = c == null ? 0 : c.total;
        // Values within 0.005 of a whole number print as an integer, e.g. 12.003 → "12". Others
        // keep two decimals, e.g. 12.5 → "12.50". Locale.CHINA fixes the decimal separator as a
        // dot.
        creditsTotal.setText(Math.abs(total - Math.rint(total)) < 0.005 ? String.valueOf(Math.round(total)) : String.format(Locale.CHINA, "%.2f", total));
        // With no credit summary cached, the yuan figure is formatted from 0.
        creditsYuan.setText("≈ ¥" + Fmt.money(c == null ? 0 : c.yuan()));

        PlanInfo plan = Session.get().plan();
        planLabel.setText(plan == null ? "未开通套餐" : plan.label());

        // Runs on every render, so each of the three request successes restarts the avatar load
        // for the current URL.
        loadAvatar(u != null ? u.avatar : null);
    }

    private String initialOf(String name) {
        if (name == null || name.trim().isEmpty()) return "轻";
        // Takes the first UTF-16 unit of the trimmed name, e.g. "  Li" → "L".
        return name.trim().substring(0, 1);
    }

    private void loadAvatar(String url) {
        // With no URL, the old image is cleared so only the letter fallback shows.
        if (url == null || url.trim().isEmpty()) {
            avatar.setImageDrawable(null);
            avatarFallback.setVisibility(View.VISIBLE);
            return;
        }
        // The letter stays visible while loading; it is hidden only once Glide delivers a
        // drawable.
        avatarFallback.setVisibility(View.VISIBLE);
        Glide.with(this).load(url).apply(RequestOptions.circleCropTransform()).listener(new RequestListener<Drawable>() {
            @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                avatarFallback.setVisibility(View.VISIBLE);
                // Returning false in both callbacks lets Glide go on to update the target itself.
                return false;
            }
            @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                avatarFallback.setVisibility(View.GONE);
                return false;
            }
        }).into(avatar);
    }

    private void checkUpdate() {
        if (!isAdded()) return;
        UpdateManager.check(requireActivity(), true, new UpdateManager.Listener() {
            @Override public void onResult(VersionManifest.VersionInfo info, boolean hasUpdate) {
                // The update check answers asynchronously, so the fragment may already be
                // detached; requireActivity would throw then.
                if (!isAdded() || getActivity() == null) return;
                // A dialog is shown only when an update is reported and its details exist; any
                // other result shows the "already latest" toast.
                if (hasUpdate && info != null) UpdateManager.showDialog(requireActivity(), info);
                else Ui.toast(requireContext(), "已是最新版本 v" + AppInfo.VERSION);
            }
            @Override public void onError(String m) {
                // The same detachment guard protects requireContext in the error path.
                if (!isAdded()) return;
                Ui.toast(requireContext(), m);
            }
        });
    }

    private void showAbout() {
        if (!isAdded()) return;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("关于轻品社")
                .setMessage("示例广告有限公司\n客服电话：4000000000\n官网：https://www.brand.example\n备案号：京ICP备0000000000号")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void confirmLogout() {
        if (!isAdded()) return;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (d, w) -> logout())
                .show();
    }

    private void logout() {
        // The server call is fire-and-forget: both callbacks ignore the result, and local logout
        // continues without waiting.
        Api.post("/auth/logout", new HashMap<>(), Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object d) {}
            @Override public void onError(String m, int c) {}
        });
        // Session is cleared before the login screen starts, so nothing that opens next can read
        // the old user, credits or plan.
        Session.get().clear();
        Intent intent = new Intent(requireContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so Back
        // from the login screen cannot return to this page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Also finishes the host activity explicitly.
        requireActivity().finish();
    }
}
