/*
 * Keeps the current user, credits and plan in memory for the process; only the user is persisted,
 * through TokenStore, so restore needs TokenStore.init first. Setters and clear notify listeners
 * synchronously on the caller's thread, and user changes also update Api.portal.
 */
package com.calsavex.app.core;

import com.google.gson.Gson;
import com.calsavex.app.model.CreditSummary;
import com.calsavex.app.model.PlanInfo;
import com.calsavex.app.model.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 当前会话单例：持有用户与余额信息。
 */
public final class Session {
    private static final Session INSTANCE = new Session();

    private UserInfo user;
    private CreditSummary credits;
    private PlanInfo plan;

    private Session() {}
    public static Session get() { return INSTANCE; }

    /** 启动时从本地恢复 */
    public void restore() {
        String json = TokenStore.get().userJson();
        if (json != null && !json.isEmpty()) {
            // Unreadable saved JSON leaves user null, so start-up continues with the default
            // portal.
            try { user = new Gson().fromJson(json, UserInfo.class); } catch (Exception e) { user = null; }
        }
        // 按用户角色切换门户
        if (user != null) Api.portal = RoleConfig.portalOf(user);
    }

    public UserInfo user() { return user; }
    public void setUser(UserInfo u) {
        user = u;
        // A null user is neither persisted nor allowed to change the portal; only clear() resets
        // them.
        if (u != null) {
            Api.portal = RoleConfig.portalOf(u);   // 换门户，后续请求带上对应的 X-Portal
            TokenStore.get().saveUserJson(new Gson().toJson(u));
        }
        emit();
    }

    public CreditSummary credits() { return credits; }
    public void setCredits(CreditSummary c) { credits = c; emit(); }

    public PlanInfo plan() { return plan; }
    public void setPlan(PlanInfo p) { plan = p; emit(); }

    public boolean loggedIn() { return TokenStore.get().isLoggedIn(); }

    public void clear() {
        user = null; credits = null; plan = null;
        TokenStore.get().clear();
        Api.portal = RoleConfig.CUSTOMER;   // 退出时回到默认门户
        emit();
    }

    // ---------------- 观察者（简单回调）----------------

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * The copy-on-write list lets listeners add or remove themselves during emit, and the contains
     * check skips duplicates; emit swallows exceptions so one failing listener does not block the
     * rest.
     */
    public void addListener(Runnable r) { if (!listeners.contains(r)) listeners.add(r); }
    public void removeListener(Runnable r) { listeners.remove(r); }
    private void emit() { for (Runnable r : listeners) try { r.run(); } catch (Exception ignore) {} }
}
