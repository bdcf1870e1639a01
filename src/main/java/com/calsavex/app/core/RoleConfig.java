/*
 * Maps a user to one of five portal names, and from that to a display label and an H5 home
 * address. portalOf makes the decision and the other methods all derive from it, so reordering its
 * checks changes every result. Session copies its result into Api.portal for the X-Portal header.
 */
package com.calsavex.app.core;

import com.calsavex.app.model.UserInfo;

/**
 * 多角色门户配置。
 * 角色判定优先读接口返回的 user.portal；兜底根据 userType / superAdmin 推断。
 */
public final class RoleConfig {

    public static final String CUSTOMER = "customer";
    public static final String AGENT = "agent";
    public static final String STAFF = "staff";
    public static final String ADMIN = "admin";
    public static final String TECH = "tech";

    private RoleConfig() {}

    /** 推断用户所属门户（portal）。 */
    public static String portalOf(UserInfo u) {
        if (u == null) return CUSTOMER;
        // An explicit portal wins even over superAdmin: portal "agent" with superAdmin true gives
        // agent. An unknown portal string is returned unchanged, and the switches below then treat
        // it as customer.
        if (u.portal != null && !u.portal.isEmpty()) return u.portal;
        if (u.superAdmin) return ADMIN;
        if (AGENT.equals(u.userType)) return AGENT;
        if (STAFF.equals(u.userType)) return STAFF;
        if (TECH.equals(u.userType)) return TECH;
        return CUSTOMER;
    }

    /** 是否客户版 */
    public static boolean isCustomer(UserInfo u) { return CUSTOMER.equals(portalOf(u)); }

    /** 是否员工版（非客户） */
    public static boolean isEmployee(UserInfo u) { return !isCustomer(u); }

    /** 角色中文标签 */
    public static String portalLabel(UserInfo u) {
        switch (portalOf(u)) {
            case AGENT: return "代理商版";
            case STAFF: return "销售版";
            case ADMIN: return "管理版";
            case TECH: return "技术版";
            default: return "客户版";
        }
    }

    /** 各门户 H5 首页地址 */
    public static String homeUrl(UserInfo u) {
        switch (portalOf(u)) {
            case AGENT: return "https://daili.example";
            case STAFF: return "https://guanli.example";
            case ADMIN: return "https://admin.example";
            case TECH: return "https://jishu.example";
            default: return "https://ai.example/m";
        }
    }
}
