/*
 * Credit balance for the account, with a conversion to yuan at a configurable rate.
 */
package com.calsavex.app.model;

/** 积分余额（total+gift+paid） */
public class CreditSummary {
    public double total;      // 总积分
    public double gift;       // 赠送积分
    public double paid;       // 付费积分
    public double totalConsumed;
    public double totalExpired;
    public int warnLevel;
    public boolean planOffsetEnabled; // 套餐折抵积分开关
    public double yuanPerCredit = 0.1; // 默认 1 积分 = 0.1 元

    /** 积分折算元 = total * rate（rate 取 yuanPerCredit，非正时取 0.1），保留两位小数 */
    public double yuan() {
        double rate = (yuanPerCredit > 0) ? yuanPerCredit : 0.1;
        double v = total * rate;
        // Rounds to two decimals, e.g. total 123.456 at rate 0.1 gives 12.3456, then 1234.56
        // rounds to 1235, giving 12.35.
        return Math.round(v * 100.0) / 100.0;
    }
}
