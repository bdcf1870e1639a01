/*
 * Small static view helpers: dp to pixels, a null-safe short toast, hiding the soft keyboard for a
 * view's window, and a press effect that scales a view down while it is touched. The press effect
 * only watches touches and never consumes them, so the view's own click listener still fires.
 */
package com.calsavex.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/** 界面小工具 */
public final class Ui {

    private Ui() {}

    /** dp → px（四舍五入） */
    public static int dp(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** 短 Toast；context 或文字为空时不显示。 */
    public static void toast(Context ctx, String msg) {
        if (ctx == null || msg == null || msg.isEmpty()) return;
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /** 收起软键盘 */
    public static void hideKeyboard(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** 按压缩放反馈；返回 false，不拦截点击。 */
    @SuppressLint("ClickableViewAccessibility")
    public static void pressEffect(View v) {
        if (v == null) return;
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }
}
