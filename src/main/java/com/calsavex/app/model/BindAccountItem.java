/*
 * Slim bound-account model for the publish dialog, deciding whether each account can be picked and
 * what to show beside it. selectable() combines status, offline() and enterprise verification, and
 * statusColor() and summary() build on those two checks.
 */
package com.calsavex.app.model;

import com.calsavex.app.util.Fmt;

/**
 * 发布弹窗需要的绑定账号简表。
 */
public class BindAccountItem {
    public Long id;
    public String platform;
    public String accountName;
    public String status;
    public String platformName;
    public Boolean enterpriseVerified;
    public Integer healthScore;
    public Integer loginStatus; // 0待登录 1在线 2离线/掉线

    /** 是否因掉线/异常不可选 */
    public boolean offline() {
        return (loginStatus != null && loginStatus == 2)
                || "offline".equals(status) || "risk".equals(status) || "banned".equals(status);
    }

    public boolean selectable() {
        // All four conditions must hold; a null enterpriseVerified counts as not verified, unlike
        // AccountItem where only false matters.
        return id != null && "ready".equals(status) && !offline() && Boolean.TRUE.equals(enterpriseVerified);
    }

    public String displayPlatform() {
        return Fmt.safe(platformName, Fmt.safe(platform, "未知平台"));
    }

    public String statusLabel() {
        if (status == null) return "未知";
        switch (status) {
            case "unverified": return "待认证";
            // Unlike AccountItem.statusLabel(), pending_learn maps to 待学习 here.
            case "pending_learn": return "待学习";
            case "learning": return "学习中";
            case "registering": return "注册中";
            case "ready": return "可发布";
            case "risk": return "风控中";
            case "offline": return "登录掉线";
            case "banned": return "已封禁";
            case "unregistered": return "未注册";
            case "bound": return "已绑定";
            default: return status;
        }
    }

    public int statusColor() {
        if (selectable()) return 0xFF10B981;
        // Checked after selectable(), so a ready account that fails only verification falls to the
        // amber branch below.
        if (offline() || "banned".equals(status)) return 0xFFEF4444;
        if ("ready".equals(status)) return 0xFFF59E0B;
        return 0xFF94A3B8;
    }

    public String summary() {
        if (offline()) return "登录掉线";
        // A null status is treated like ready, so it still reports the verification or health
        // text.
        if (status == null || "ready".equals(status)) {
            if (!Boolean.TRUE.equals(enterpriseVerified)) return "未通过企业认证";
            if (healthScore != null) return "可发布 · 健康分 " + healthScore;
            return "可发布";
        }
        return statusLabel();
    }
}
