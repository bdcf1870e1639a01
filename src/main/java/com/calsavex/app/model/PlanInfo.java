/*
 * Subscription plan info with a display label that falls back from server text to period to id.
 */
package com.calsavex.app.model;

/** 套餐信息 */
public class PlanInfo {
    public Long planId;
    public String planName;   // 服务端文案优先展示
    public String period;     // monthly/quarterly/yearly/annual
    public String startTime;
    public String endTime;

    /** 套餐展示文案：优先服务端 planName，否则按 period 映射，再否则按 planId */
    public String label() {
        // An empty planName is treated like null and falls through to period.
        if (planName != null && !planName.isEmpty()) return planName;
        if (period != null && !period.isEmpty()) {
            switch (period) {
                case "monthly": return "月度套餐";
                case "quarterly": return "季度套餐";
                case "yearly": case "annual": return "年度套餐";
                // Unrecognised periods are shown raw.
                default: return period;
            }
        }
        // For example planId 7 with no name or period gives "套餐 #7".
        return planId != null ? "套餐 #" + planId : "未开通套餐";
    }
}
