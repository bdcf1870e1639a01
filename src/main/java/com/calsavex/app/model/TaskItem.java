/*
 * Publish task entry for the task tab, mapping taskType and status to Chinese labels and colors
 * and picking the most relevant timestamp for display. timeText() chooses published, scheduled or
 * created time in that order and formats it with fmtTime(), which trims an ISO string to minutes.
 * Statuses not listed in the switches are shown raw with the neutral color.
 */
package com.calsavex.app.model;

/** 发布任务列表项 → 任务 Tab */
public class TaskItem {
    public Long id;
    public String title;
    public String taskType;     // article / video / moment
    public String platform;
    public String platformName;
    public String status;       // pending_local/scheduled/dispatched/queued/success/failed/running/pending_link/paused/cancelled
    public String stepDesc;
    public Integer estCredits;
    public Integer retryCount;
    public String createdAt;
    public String scheduledAt;
    public String publishedAt;
    public Integer readCount;
    public String accountName;
    public String remoteUrl;
    public String failReason;
    public Long contentId;
    public String rejectReason;

    /** 类型中文名 */
    public String typeLabel() {
        // Null or any unlisted type, including article, falls back to 文章.
        if ("video".equals(taskType)) return "视频";
        if ("moment".equals(taskType)) return "动态";
        return "文章";
    }

    /** 状态中文标签 */
    public String statusLabel() {
        if (status == null) return "未知";
        switch (status) {
            case "pending_local": return "等待本机";
            // pending_review and reviewing both show 审核中.
            case "pending_review": return "审核中";
            case "scheduled": return "已排期";
            case "dispatched": return "已下发";
            // queued and pending share one label.
            case "queued":
            case "pending": return "排队中";
            case "success": return "已发布";
            case "failed": return "失败";
            case "running": return "进行中";
            case "pending_link": return "待回填链接";
            case "paused": return "已暂停";
            case "cancelled": return "已取消";
            case "reviewing": return "审核中";
            case "rejected": return "未通过";
            case "pending_client": return "待客户端发布";
            default: return status;
        }
    }

    /** 状态颜色 */
    public int statusColor() {
        // Unlisted statuses such as pending_local, paused, cancelled and pending_link get the
        // neutral default.
        if (status == null) return 0xFF94A3B8;
        switch (status) {
            case "success": return 0xFF10B981;
            case "failed": return 0xFFEF4444;
            case "running": return 0xFF1D4ED8;
            case "dispatched": return 0xFF1D4ED8;
            case "rejected": return 0xFFEF4444;
            case "pending_review": return 0xFFF59E0B;
            case "scheduled": return 0xFFF59E0B;
            case "pending": return 0xFFF59E0B;
            case "queued": return 0xFFF59E0B;
            default: return 0xFF94A3B8;
        }
    }

    public String timeText() {
        // Precedence is published, then scheduled, then created; an empty string is skipped like
        // null.
        if (publishedAt != null && !publishedAt.isEmpty()) return fmtTime(publishedAt);
        if (scheduledAt != null && !scheduledAt.isEmpty()) return fmtTime(scheduledAt);
        return createdAt == null ? "" : fmtTime(createdAt);
    }

    /** ISO 时间转 "yyyy-MM-dd HH:mm"：去掉 T、毫秒和时区 */
    private static String fmtTime(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        String s = iso.trim().replace('T', ' ');
        int dot = s.indexOf('.');
        // A dot at index 0 is not cut, since only dot > 0 triggers the substring.
        if (dot > 0) s = s.substring(0, dot);
        int plus = s.indexOf('+');
        if (plus > 0) s = s.substring(0, plus);
        // The 16-character cut also drops a trailing Z or a minus offset that the dot and plus
        // cuts do not remove.
        if (s.length() >= 16) return s.substring(0, 16);
        return s;
    }
}
