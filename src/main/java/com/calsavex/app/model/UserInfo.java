/*
 * Account profile with nested credits, plan and enterprise data, plus a display name that falls
 * back through several fields.
 */
package com.calsavex.app.model;

/**
 * 账户信息：套餐/积分/头像/企业身份。
 */
public class UserInfo {
    public Long userId;
    public String phone;
    public String nickname;
    public String realName;
    public String displayName;
    public String avatar;          // 头像 URL
    public String inviteCode;
    /**
     * Primitive flags default to false when absent from the data.
     */
    public boolean realnameVerified;
    public boolean superAdmin;
    public String userType;
    public String portal;

    /**
     * credits, plan and enterprise are object references and stay null when absent.
     */
    public CreditSummary credits;  // 账户积分
    public PlanInfo plan;          // 订阅套餐
    public Enterprise enterprise;  // 企业信息

    public static class Enterprise {
        public Long id;
        public String companyName;
        public String shortName;
        public String creditCode;
        public String industryL1;
        public String industryL2;
        public String auditStatus;
        public String status;
    }

    /** 展示用的用户名（依次取 displayName / nickname / realName / 手机号末4位） */
    public String shownName() {
        // Empty strings are skipped like null at every step.
        if (displayName != null && !displayName.isEmpty()) return displayName;
        if (nickname != null && !nickname.isEmpty()) return nickname;
        if (realName != null && !realName.isEmpty()) return realName;
        // A phone shorter than four characters falls through to the fixed default name.
        if (phone != null && phone.length() >= 4)
            return "用户" + phone.substring(phone.length() - 4);
        return "星桥用户";
    }
}
