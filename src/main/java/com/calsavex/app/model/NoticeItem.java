/*
 * One notification entry with its read flag and category, mapped to a short Chinese label.
 */
package com.calsavex.app.model;

/**
 * 消息通知列表项。
 */
public class NoticeItem {
    public Long id;
    public String category;     // account / content / data / system
    public String title;
    public String content;
    public String channel;
    public String refType;
    public Long refId;
    public Boolean readFlag;
    public String createdAt;
    public String notifyType;

    public boolean unread() {
        // A null readFlag counts as unread, so only an explicit true marks the item read.
        return readFlag == null || !readFlag.booleanValue();
    }

    public String categoryLabel() {
        if (category == null) return "系统";
        switch (category) {
            case "account": return "账号";
            case "content": return "内容";
            case "data": return "数据";
            // Unknown categories and "system" both fall back to 系统, the same as null.
            default: return "系统";
        }
    }
}
