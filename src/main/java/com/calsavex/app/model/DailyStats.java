/*
 * Per-day operating figures for trend charts, with nested holders for the lead count, asset totals
 * and read/like trend points.
 */
package com.calsavex.app.model;

/**
 * 每日运营统计（趋势图用）
 */
public class DailyStats {
    public String date;
    public long publishSuccess;
    public long publishFailed;
    public long totalRead;
    public long totalLike;
    public long totalComment;
    public long articlePublished;
    public long videoPublished;
    public LeadStat leadStat;
    public Assets assets;

    /**
     * Wraps a single total.
     */
    public static class LeadStat { public long total; }

    /** 数据资产卡（发布平台/账号/阅读/内容）。*/
    public static class Assets {
        public long platformTotal;   // 发布平台总数
        public long accountTotal;    // 发布账号总数
        public long readTotal;       // 总阅读量（累计）
        public long contentTotal;    // 内容总数
    }

    /** 阅读量/点赞数趋势点。*/
    public static class TrendPoint {
        public String date;
        public long read;
        public long like;
    }
}
