/*
 * Lightweight content model for the publish dialog, deciding which items may be published and
 * giving their label, color and relative time.
 */
package com.calsavex.app.model;

import com.calsavex.app.util.Fmt;

/**
 * 发布弹窗选择内容的轻量模型。
 */
public class PublishContentItem {
    public Long id;
    public String status;
    public String title;
    public String createdAt;
    public String sourceType;
    public Boolean aiGenerated;

    /** 草稿、已确认、已发布的内容可发布 */
    public boolean publishable() {
        // Pending and rejected content, as well as null or unknown status, cannot be published.
        return "draft".equals(status) || "confirmed".equals(status) || "published".equals(status);
    }

    public boolean ai() {
        // Either flag is enough to mark the item as AI-produced.
        return Boolean.TRUE.equals(aiGenerated) || "ai".equals(sourceType);
    }

    /**
     * Same label mapping as ContentItem.statusLabel().
     */
    public String statusLabel() {
        if (status == null) return "未知";
        switch (status) {
            case "draft": return "草稿";
            case "pending": return "生成中";
            case "confirmed": return "已确认";
            case "published": return "已发布";
            case "rejected": return "失败";
            default: return status;
        }
    }

    public int statusColor() {
        if (status == null) return 0xFF94A3B8;
        switch (status) {
            case "pending": return 0xFFF59E0B;
            case "confirmed": return 0xFF1D4ED8;
            case "published": return 0xFF10B981;
            case "rejected": return 0xFFEF4444;
            // Draft shares this default color with any unknown status.
            default: return 0xFF64748B;
        }
    }

    public String metaText() {
        String t = Fmt.timeAgo(createdAt);
        // Empty time text becomes "-", so the meta line is never blank.
        return t.isEmpty() ? "-" : t;
    }
}
