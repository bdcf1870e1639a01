/*
 * Static text formatters shared by the screens and models: blank-safe fallbacks, compact counts in
 * 万 / 亿, relative times from server timestamps, money with two decimals, masked phone numbers and
 * short day labels for charts. Every method returns a non-null string (safe only when its fallback
 * is non-null), so callers can test the result with isEmpty().
 */
package com.calsavex.app.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** 文本格式化工具 */
public final class Fmt {

    private Fmt() {}

    /** s 为 null 或空白时返回 fallback，否则原样返回 s。 */
    public static String safe(String s, String fallback) {
        return (s == null || s.trim().isEmpty()) ? fallback : s;
    }

    /** 大数字缩写：9999 → "9999"，12345 → "1.2万"，340000000 → "3.4亿"。 */
    public static String compact(long n) {
        long abs = Math.abs(n);
        if (abs < 10_000L) return String.valueOf(n);
        // Rounded to one decimal first, so 99 999 shows as "10万" and 99 995 000 moves up to 亿.
        double wan = Math.round(n / 1_000.0) / 10.0;
        if (Math.abs(wan) < 10_000) return trimZero(wan) + "万";
        double yi = Math.round(n / 10_000_000.0) / 10.0;
        return trimZero(yi) + "亿";
    }

    /** 1.0 → "1"，1.2 → "1.2" */
    private static String trimZero(double v) {
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * 相对时间："刚刚" / "N 分钟前" / "N 小时前" / "N 天前"，更早显示日期，未来时间显示 MM-dd HH:mm。
     * null、空串或无法解析时返回 ""。
     */
    public static String timeAgo(String time) {
        Date d = parse(time);
        if (d == null) return "";
        long diff = System.currentTimeMillis() - d.getTime();
        if (diff < -60_000L) return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d);
        if (diff < 60_000L) return "刚刚";
        long min = diff / 60_000L;
        if (min < 60) return min + " 分钟前";
        long hour = min / 60;
        if (hour < 24) return hour + " 小时前";
        long day = hour / 24;
        if (day < 30) return day + " 天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
    }

    /**
     * 解析服务端时间：ISO "yyyy-MM-ddTHH:mm[:ss][.SSS][Z|±HH:mm]" 或 "yyyy-MM-dd HH:mm[:ss]"。
     * 不带时区的按本机时区。解析失败返回 null。
     */
    private static Date parse(String time) {
        if (time == null) return null;
        String t = time.trim();
        if (t.length() < 16) return null;
        char sep = t.charAt(10);
        if (sep != 'T' && sep != ' ') return null;
        String rest = t.substring(11);
        TimeZone tz = null;
        if (rest.endsWith("Z") || rest.endsWith("z")) {
            tz = TimeZone.getTimeZone("UTC");
            rest = rest.substring(0, rest.length() - 1);
        } else {
            int p = Math.max(rest.lastIndexOf('+'), rest.lastIndexOf('-'));
            if (p > 0) {
                tz = TimeZone.getTimeZone("GMT" + rest.substring(p));
                rest = rest.substring(0, p);
            }
        }
        // 去掉毫秒
        int dot = rest.indexOf('.');
        if (dot >= 0) rest = rest.substring(0, dot);
        String text = t.substring(0, 10) + " " + rest;
        String pattern = rest.length() > 5 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        if (tz != null) f.setTimeZone(tz);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(text, pos);
        return (d == null || pos.getIndex() != text.length()) ? null : d;
    }

    /** 金额：保留两位小数。 */
    public static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** 手机号脱敏：13800000000 → 138****0000；空返回 ""。 */
    public static String maskPhone(String phone) {
        if (phone == null) return "";
        String p = phone.trim();
        if (p.length() < 7) return p;
        return p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    /** 图表横轴日期："2024-05-06" → "05-06"；null 返回 ""。 */
    public static String dayLabel(String date) {
        if (date == null) return "";
        String d = date.trim();
        if (d.length() >= 10 && d.charAt(4) == '-' && d.charAt(7) == '-') return d.substring(5, 10);
        return d;
    }
}
