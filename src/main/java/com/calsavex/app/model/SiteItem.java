/*
 * Site list entry for site management, giving a status label and color, a title built from region
 * domain and directory, and a meta line with the template and visit counts formatted by Fmt.
 */
package com.calsavex.app.model;

import com.calsavex.app.util.Fmt;

/**
 * 网站管理列表项。
 */
public class SiteItem {
    public Long id;
    public String regionDomain;
    public String dirPath;
    public String buildMode;
    public String status;       // online / offline / draft
    public Long visitPv;
    public Long visitUv;
    public String url;
    public String onlineAt;
    public String createdAt;
    public String templateCode;
    public String templateName;
    public String buildModeLabel;

    public String statusLabel() {
        if (status == null) return "未知";
        switch (status) {
            case "online": return "已上线";
            case "offline": return "已下线";
            case "draft": return "草稿";
            default: return status;
        }
    }

    public int statusColor() {
        if (status == null) return 0xFF94A3B8;
        switch (status) {
            case "online": return 0xFF10B981;
            // Offline uses the same color as a null status.
            case "offline": return 0xFF94A3B8;
            case "draft": return 0xFFF59E0B;
            default: return 0xFF64748B;
        }
    }

    public String titleText() {
        // Trims, then strips leading and trailing slash runs, e.g. " /cn/ " becomes "cn".
        String region = regionDomain == null ? "" : regionDomain.trim().replaceAll("^/+|/+$", "");
        String dir = dirPath == null ? "" : dirPath.trim().replaceAll("^/+|/+$", "");
        // With no region the directory alone is used, and with neither the fixed default title.
        if (region.isEmpty()) return dir.isEmpty() ? "我的站点" : dir;
        if (dir.isEmpty()) return region;
        // For example region "cn" and dirPath "/blog/" give "cn/blog".
        return region + "/" + dir;
    }

    public String metaText() {
        // templateName wins, then templateCode, then the placeholder.
        String tpl = Fmt.safe(templateName, Fmt.safe(templateCode, "未选模板"));
        // Missing visit counts are shown as 0 instead of being skipped.
        long pv = visitPv == null ? 0L : visitPv;
        long uv = visitUv == null ? 0L : visitUv;
        return tpl + " · PV " + Fmt.compact(pv) + " / UV " + Fmt.compact(uv);
    }
}
