/*
 * Holds one platform account for the account management tab and derives the card's label, color
 * and stats line from status, loginStatus and enterpriseVerified. offline() and online() classify
 * the session, and statusLabel() and statusColor() use them or repeat their tests. statusLabel()
 * and statusColor() test their conditions in a fixed order, so an earlier rule wins when several
 * match. Every field is public and nullable, and each method treats null as "not set" instead of
 * failing.
 */
package com.calsavex.app.model;

import com.calsavex.app.util.Fmt;

/**
 * 平台账号列表项 -> 账号管理 Tab 卡片。
 */
public class AccountItem {
    public Long id;                // accountId
    public String platformName;
    public String platform;
    public String accountAvatar;
    public String accountName;
    public String status;           // unverified/pending_learn/ready/offline...
    public Long fansCount;
    public Long totalViews;
    public String platformCode;
    public Integer dailyLimit;
    public Integer todayPublished;
    public Integer remainingToday;
    public Boolean syncSupported;
    public String lastSyncAt;
    public String lastSyncError;
    public Integer healthScore;     // 健康分
    public String lastPublishAt;

    // 在线状态 + 会话过期 + 异常说明 + 企业认证 + 统计同步
    public Integer loginStatus;        // 0待登录 1在线 2离线/掉线
    public String sessionExpireTime;   // 会话过期时间
    public String abnormalNote;        // 异常原因/建议
    public Boolean enterpriseVerified; // 企业认证
    public String statSyncTime;        // 账号统计同步时间

    /** 是否视为掉线/异常 */
    public boolean offline() {
        // Either loginStatus 2 or one of the three status strings marks the account offline; a
        // null loginStatus on its own never does.
        return (loginStatus != null && loginStatus == 2)
                || "offline".equals(status) || "risk".equals(status) || "banned".equals(status);
    }

    /** 是否在线 */
    public boolean online() {
        // Requires loginStatus exactly 1 and no offline status, so loginStatus 1 with status
        // "risk" is not online.
        return loginStatus != null && loginStatus == 1 && !offline();
    }

    /**
     * Order matters: banned and risk are tested before the loginStatus 2 drop, so a banned account
     * with loginStatus 2 reads 已封禁 rather than 已掉线.
     */
    public String statusLabel() {
        if ("banned".equals(status)) return "已封禁";
        if ("risk".equals(status)) return "风控预警";
        if ("offline".equals(status) || (loginStatus != null && loginStatus == 2)) return "已掉线";
        if ("unverified".equals(status)) return "待认证";
        // 企业未认证时覆盖“就绪/待学习”，展示「待认证」
        if (Boolean.FALSE.equals(enterpriseVerified)
                && ("pending_learn".equals(status) || "ready".equals(status))) {
            return "待认证";
        }
        if ("pending_learn".equals(status) || "learning".equals(status)) return "学习中";
        if ("ready".equals(status)) {
            // Status ready with loginStatus 2 never reaches here, because the offline check above
            // already returned; a null loginStatus gives 可发布.
            if (loginStatus != null && loginStatus == 0) return "待登录";
            return "可发布";
        }
        if ("unregistered".equals(status)) return "未注册";
        if ("registering".equals(status)) return "注册中";
        if ("bound".equals(status)) return "已绑定";
        // 登录态兜底：其余状态按登录态翻译
        if (loginStatus != null && loginStatus == 0) return "待登录";
        if (loginStatus != null && loginStatus == 1) return "在线";
        // Reached only for statuses not matched above and a loginStatus that is null or outside
        // 0–1; a blank status gives 未知, anything else is shown raw.
        if (status == null || status.trim().isEmpty()) return "未知";
        return status;
    }

    public int statusColor() {
        // The enterprise check runs before the offline branch, so here it takes precedence even
        // when loginStatus is 2.
        if (Boolean.FALSE.equals(enterpriseVerified)
                && ("pending_learn".equals(status) || "ready".equals(status))) return 0xFFF59E0B;
        if ("banned".equals(status) || "risk".equals(status)
                || "offline".equals(status) || (loginStatus != null && loginStatus == 2)) return 0xFFEF4444;
        if ("unverified".equals(status) || "pending_learn".equals(status) || "learning".equals(status) || (loginStatus != null && loginStatus == 0)) return 0xFFF59E0B;
        if ("ready".equals(status) || "bound".equals(status) || (loginStatus != null && loginStatus == 1)) return 0xFF10B981;
        // Everything unmatched, such as unregistered or registering with a null loginStatus, gets
        // this neutral color.
        return 0xFF94A3B8;
    }

    public String metaText() {
        StringBuilder sb = new StringBuilder();
        // Only one count is shown: fansCount wins, totalViews is used only when fans are null,
        // otherwise a dash placeholder.
        if (fansCount != null) sb.append("粉丝 ").append(Fmt.compact(fansCount));
        else if (totalViews != null) sb.append(Fmt.compact(totalViews)).append(" 阅读");
        else sb.append("粉丝 —");
        // A whitespace-only lastSyncAt counts as missing, so e.g. lastSyncAt "  " with
        // statSyncTime set uses statSyncTime.
        String syncAt = (lastSyncAt != null && !lastSyncAt.trim().isEmpty()) ? lastSyncAt : statSyncTime;
        if (syncAt == null || syncAt.trim().isEmpty()) sb.append(" · 未同步");
        else sb.append(" · 最近同步 ").append(Fmt.timeAgo(syncAt));
        return sb.toString();
    }
}
