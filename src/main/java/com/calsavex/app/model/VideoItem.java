/*
 * Holds one video record as public fields and turns its raw codes into display text and colours.
 * The status code drives statusLabel, statusColor and the isMaking and isPendingConfirm checks.
 * metaText builds a one-line summary from the duration, styleLabel, aspectLabel and a relative
 * time from Fmt.timeAgo. creditEstimate picks a credit figure from two optional counts.
 */
package com.calsavex.app.model;

import com.calsavex.app.util.Fmt;

public class VideoItem {
    public Long id;
    public String title;
    public String topic;
    public Integer durationSec;
    public String style;
    public String aspect;
    public Integer voiceover;
    public String status;
    public String videoUrl;
    public String coverUrl;
    public Integer estCredits;
    public Integer creditsCost;
    public String failReason;
    public String createdAt;
    public String updatedAt;
    public String sourceType;
    public String platformTarget;
    public String remark;

    /**
     * Unrecognised codes are shown as they are, and a null status shows as unknown.
     */
    public String statusLabel() {
        if (status == null) return "未知";
        switch (status) {
            case "draft": return "草稿";
            case "scripting": return "脚本生成中";
            case "pending_preview": return "待确认";
            case "rendering": return "合成中";
            case "checking": return "质检中";
            case "pending_manual": return "需人工确认";
            case "published": return "已发布";
            case "failed": return "失败";
            default: return status;
        }
    }

    /**
     * The values are ARGB colours with full alpha. pending_manual shares the amber of the three
     * in-progress states.
     */
    public int statusColor() {
        if (status == null) return 0xFF64748B;
        switch (status) {
            case "published": return 0xFF10B981;
            case "failed": return 0xFFEF4444;
            case "pending_preview": return 0xFF1D4ED8;
            case "rendering":
            case "scripting":
            case "checking": return 0xFFF59E0B;
            case "pending_manual": return 0xFFF59E0B;
            default: return 0xFF64748B;
        }
    }

    /**
     * Only non-empty parts are joined, with " · " between them. For example, 30 seconds, "warm", a
     * null aspect and an empty time give "30 秒 · 温暖亲切".
     */
    public String metaText() {
        StringBuilder sb = new StringBuilder();
        if (durationSec != null && durationSec > 0) sb.append(durationSec).append(" 秒");
        String s = styleLabel();
        if (!s.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(s); }
        String a = aspectLabel();
        if (!a.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(a); }
        // updatedAt is used unless it is null or empty, and then createdAt is used.
        String t = Fmt.timeAgo(updatedAt != null && !updatedAt.isEmpty() ? updatedAt : createdAt);
        if (!t.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(t); }
        // If every part is empty, "-" is returned instead of an empty string.
        if (sb.length() == 0) return "-";
        return sb.toString();
    }

    public String styleLabel() {
        if (style == null) return "";
        switch (style) {
            case "warm": return "温暖亲切";
            case "business": return "商务专业";
            case "lively": return "轻快活泼";
            case "tech": return "科技感";
            default: return style;
        }
    }

    public String aspectLabel() {
        if (aspect == null) return "";
        switch (aspect) {
            case "9:16": return "竖版";
            case "16:9": return "横版";
            case "1:1": return "方形";
            default: return aspect;
        }
    }

    /**
     * pending_manual is not counted here, although statusColor gives it the in-progress colour.
     */
    public boolean isMaking() {
        return "scripting".equals(status) || "rendering".equals(status) || "checking".equals(status);
    }

    public boolean isPendingConfirm() {
        return "pending_preview".equals(status);
    }

    /**
     * A positive estCredits wins, then a positive creditsCost. With neither, the result is 1, so
     * it is never below 1.
     */
    public int creditEstimate() {
        if (estCredits != null && estCredits > 0) return estCredits;
        if (creditsCost != null && creditsCost > 0) return creditsCost;
        return 1;
    }
}
