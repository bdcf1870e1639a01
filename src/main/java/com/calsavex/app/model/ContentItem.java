/*
 * Content pool entry for the writing tab, turning status into a label and color and building a
 * meta line from body length and the latest timestamp. metaText() relies on wordCount() and on
 * Fmt.timeAgo for the time part.
 */
package com.calsavex.app.model;

import com.calsavex.app.util.Fmt;

/** 内容池列表项 → 写作 Tab 卡片 */
public class ContentItem {
    public Long id;
    public String title;
    public String contentType;
    public String body;
    public String coverUrl;
    public String status;        // pending/confirmed/rejected/draft/published
    public Boolean aiGenerated;
    public String createdAt;
    public String updatedAt;
    public String sourceType;
    public String failReason;    // 失败原因
    public Double estCredits;

    public String statusLabel() {
        if (status == null) return "未知";
        switch (status) {
            case "pending": return "生成中";
            case "confirmed": return "已确认";
            case "rejected": return "失败";
            case "draft": return "草稿";
            case "published": return "已发布";
            default: return status;
        }
    }

    public int statusColor() {
        if (status == null) return 0xFF94A3B8;
        switch (status) {
            case "pending": return 0xFFF59E0B;
            case "confirmed": return 0xFF1D4ED8;
            case "rejected": return 0xFFEF4444;
            case "published": return 0xFF10B981;
            // Draft and any unknown status share this default color.
            default: return 0xFF64748B;
        }
    }

    /** 去除 HTML 标签并合并空白后的正文字数 */
    public int wordCount() {
        if (body == null || body.isEmpty()) return 0;
        // Counts characters, not words: tags become spaces, whitespace runs collapse, then the
        // ends are trimmed. For example "<p>Hi  there</p>" becomes "Hi there", length 8.
        String txt = body.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        return txt.length();
    }

    public String metaText() {
        StringBuilder sb = new StringBuilder();
        int wc = wordCount();
        if (wc > 0) sb.append(wc).append(" 字");
        // updatedAt is preferred; createdAt is used only when updatedAt is null or empty.
        String t = Fmt.timeAgo((updatedAt != null && !updatedAt.isEmpty()) ? updatedAt : createdAt);
        if (!t.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(t);
        }
        // Returns "-" when the count is zero and the time text is empty.
        return sb.length() == 0 ? "-" : sb.toString();
    }
}
