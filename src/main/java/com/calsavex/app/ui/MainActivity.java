/*
 * Runs the signed-in main screen: without a session it hands off to login, otherwise it builds the
 * bottom navigation for the user's role and shows one fragment at a time in a single container.
 * Tab choices, openPage overlays and the back key all go through show, which hides the fragment
 * held in current and adds or reveals the next one. pageOverlay marks that an overlay is up, and
 * the message badge is refreshed on creation and on each resume.
 */
package com.calsavex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.reflect.TypeToken;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.core.RoleConfig;
import com.calsavex.app.core.Session;
import com.calsavex.app.model.UserInfo;
import com.calsavex.app.ui.content.ContentFragment;
import com.calsavex.app.ui.home.HomeFragment;
import com.calsavex.app.ui.mine.MineFragment;
import com.calsavex.app.ui.msg.MsgFragment;
import com.calsavex.app.ui.task.TaskFragment;
import com.calsavex.app.util.Ui;

import java.util.Map;

/**
 * 主壳：按角色装配底部导航 + 页面浮层。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Hidden by both role branches of applyRole, though its click handler is still bound in
     * onCreate.
     */
    private FloatingActionButton fab;
    private static final String TAG = "QpsMain";

    private FrameLayout container;
    private BottomNavigationView nav;

    /**
     * Created anew by applyRole; for non-customer roles home, task and content stay null, which
     * onBackPressed checks.
     */
    private Fragment home;
    private Fragment task;
    private Fragment content;
    private Fragment msg;
    private Fragment mine;
    private Fragment work;     // 工作（内嵌中台）

    /**
     * Fragment now visible in the container; show hides it before revealing another and skips a
     * request for the same instance.
     */
    private Fragment current;
    private boolean pageOverlay;   // 当前是否显示浮层页（下级页）
    /**
     * Time in milliseconds of the last back press that only showed the exit hint; starting at 0
     * makes the first press show it.
     */
    private long lastBack = 0;

    @Override
    protected void onCreate(Bundle s) {
        // 不恢复旧的 Fragment 与选中的 Tab：applyRole 每次重新装配全部页面
        super.onCreate(null);

        // 未登录则转到登录页
        if (!Session.get().loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        container = findViewById(R.id.container);
        nav = findViewById(R.id.nav);
        nav.setSaveEnabled(false);
        fab = findViewById(R.id.fabAgent);

        // applyRole runs first so the menu exists before bindNav looks up the agent item view, and
        // its initial selection happens before the listener is attached.
        applyRole();
        bindNav();
        refreshBadge();

        fab.setOnClickListener(v -> WebActivity.open(this, "https://ai.brand.example/m/call", "小元"));
    }

    /** 按角色装配 Tab。 */
    private void applyRole() {
        UserInfo u = Session.get().user();
        boolean customer = RoleConfig.isCustomer(u);
        nav.getMenu().clear();

        if (customer) {
            // 流量端
            nav.inflateMenu(R.menu.bottom_nav);
            fab.setVisibility(View.GONE);
            home = new HomeFragment();
            task = new TaskFragment();
            content = new ContentFragment();
            msg = new MsgFragment();
            mine = new MineFragment();
            // The first page is shown directly; setSelectedItemId here only highlights the item
            // because no listener is bound yet.
            show(home);
            nav.setSelectedItemId(R.id.nav_home);
        } else {
            // 其他角色：「工作」入口进入中台模块
            nav.inflateMenu(R.menu.bottom_nav_staff);
            fab.setVisibility(View.GONE);
            work = WebShellFragment.create(RoleConfig.homeUrl(u), RoleConfig.portalLabel(u));
            msg = new MsgFragment();
            mine = new MineFragment();
            show(work);
            nav.setSelectedItemId(R.id.nav_work);
        }
    }

    private void bindNav() {
        nav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Any tab choice leaves overlay mode; an id whose fragment is null for this role
                // reaches show and does nothing.
                pageOverlay = false;
                int id = item.getItemId();
                if (id == R.id.nav_home) show(home);
                else if (id == R.id.nav_task) show(task);
                else if (id == R.id.nav_work) show(work);
                else if (id == R.id.nav_msg) show(msg);
                else if (id == R.id.nav_mine) show(mine);
                return true;
            }
        });
        // 小元入口
        View aiBtn = nav.findViewById(R.id.nav_agent);
        if (aiBtn != null) {
            aiBtn.setOnClickListener(v -> WebActivity.open(this, "https://ai.brand.example/m/agent", "小元"));
        }
    }

    /** 打开浮层子页（下级页面），叠加在主界面之上，不切底部Tab。 */
    public void openPage(Fragment f) {
        if (f == null) return;
        pageOverlay = true;
        show(f);
    }

    /** 从子页回到某一 Tab。 */
    public void selectTab(int itemId) {
        pageOverlay = false;
        nav.setSelectedItemId(itemId);
    }

    /** 显示指定 Fragment（add+hide 模式，保留状态） */
    private void show(Fragment f) {
        if (f == null || f == current) return;
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (current != null) tx.hide(current);
        // A fragment is added only on its first appearance and shown on later ones, which keeps
        // its view and state alive while hidden.
        if (!f.isAdded()) tx.add(R.id.container, f);
        else tx.show(f);
        // Allowing state loss avoids an exception after state is saved; current is updated at once
        // though the transaction runs later.
        tx.commitAllowingStateLoss();
        current = f;
    }

    public void refreshBadge() {
        // 底部消息 tab 的未读角标
        Api.get("/gov/todo-counts", new TypeToken<Map<String, Object>>() {}.getType(),
                new Api.Callback<Map<String, Object>>() {
                    @Override public void onSuccess(Map<String, Object> data) {
                        // A missing map or a non-numeric msgUnread counts as 0; a JSON number such
                        // as 5.0 becomes 5.
                        int u = (data != null && data.get("msgUnread") instanceof Number)
                                ? ((Number) data.get("msgUnread")).intValue() : 0;
                        if (u > 0) {
                            BadgeDrawable b = nav.getOrCreateBadge(R.id.nav_msg);
                            b.setNumber(u);
                            // With two digits allowed, counts above 99 show in the badge's
                            // overflow form.
                            b.setMaxCharacterCount(2);
                            b.setVisible(true);
                        } else {
                            nav.removeBadge(R.id.nav_msg);
                        }
                    }
                    @Override public void onError(String m, int c) {}
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session can end while the activity is paused; clearing the task stops back from
        // reaching this screen again.
        if (!Session.get().loggedIn() && !isFinishing()) {
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        refreshBadge();
    }

    /** 返回键：优先 WebView 内返回 / 关闭浮层；双击退出 */
    @Override
    public void onBackPressed() {
        // 中台Web页返回
        if (current instanceof WebShellFragment && ((WebShellFragment) current).goBack()) return;
        // Back first closes an open overlay and returns to the first tab, before any exit
        // counting.
        if (pageOverlay) {
            pageOverlay = false;
            // 其他角色没有首页 Tab，回到「工作」
            show(home != null ? home : work);
            nav.setSelectedItemId(home != null ? R.id.nav_home : R.id.nav_work);
            return;
        }
        long now = System.currentTimeMillis();
        // A press at 10,000 ms shows the hint; one at 11,500 ms (gap 1,500) exits, one at 12,500
        // ms would hint again.
        if (now - lastBack < 2000) {
            super.onBackPressed();
        } else {
            lastBack = now;
            Ui.toast(this, "再按一次退出云帆");
        }
    }
}
