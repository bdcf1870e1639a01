/*
 * Draws an animated launch screen on a canvas: a fixed gradient, three drifting glows, a track
 * ring with two counter-rotating arcs around a pulsing logo, fixed text, a sweeping progress
 * segment and a status line. A TimeAnimator started by start stores its running time in elapsed
 * and invalidates each frame, and onDraw turns that time in seconds into every position and angle.
 * Nothing moves until start is called; stop cancels the animator, and setStatus only swaps the
 * text and redraws.
 */
package com.calsavex.app.ui;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.calsavex.app.R;

public class QpsSplashView extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringSoftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint featurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF ringRect = new RectF();
    private final RectF logoRect = new RectF();
    private final RectF barRect = new RectF();
    /**
     * Base glow colors; drawGlow applies a separate alpha to each when painting.
     */
    private final int[] glowColors = new int[]{
            Color.parseColor("#1D4ED8"), Color.parseColor("#0891B2"), Color.parseColor("#7C3AED")
    };

    /**
     * May be null if decoding fails, in which case onDraw leaves out the logo.
     */
    private Bitmap logo;
    private TimeAnimator animator;
    private long elapsed = 0;
    private String statusText = "正在准备本地发布引擎";

    public QpsSplashView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // The gradient spans a fixed 0 to 2600 px whatever the view height; CLAMP repeats the last
        // color below that.
        bgPaint.setShader(new LinearGradient(0, 0, 0, 2600, new int[]{
                Color.parseColor("#060E1B"), Color.parseColor("#0B1B33"), Color.parseColor("#0A1526")
        }, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        ringPaint.setStyle(Paint.Style.STROKE); ringPaint.setStrokeCap(Paint.Cap.ROUND); ringPaint.setStrokeWidth(dp(2.4f));
        ringSoftPaint.setStyle(Paint.Style.STROKE); ringSoftPaint.setStrokeCap(Paint.Cap.ROUND); ringSoftPaint.setStrokeWidth(dp(2.4f)); ringSoftPaint.setColor(Color.parseColor("#16304F"));
        titlePaint.setColor(Color.parseColor("#EAF2FF")); titlePaint.setTextSize(sp(21)); titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)); titlePaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setColor(Color.parseColor("#7E93B3")); subPaint.setTextSize(sp(12.5f)); subPaint.setTextAlign(Paint.Align.CENTER);
        featurePaint.setColor(Color.parseColor("#A9BCD8")); featurePaint.setTextSize(sp(12.5f)); featurePaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setColor(Color.parseColor("#5B7290")); statusPaint.setTextSize(sp(11.5f)); statusPaint.setTextAlign(Paint.Align.CENTER);
        barBgPaint.setColor(Color.parseColor("#16283F"));
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.splash_logo);
    }

    public void start() {
        // The animator is created once; a second start while it runs is a no-op.
        if (animator == null) {
            animator = new TimeAnimator();
            animator.setTimeListener((a, totalTime, deltaTime) -> { elapsed = totalTime; invalidate(); });
        }
        if (!animator.isStarted()) animator.start();
    }

    public void stop() { if (animator != null && animator.isStarted()) animator.cancel(); }
    /**
     * Null becomes an empty string so onDraw never passes null to drawText.
     */
    public void setStatus(String text) { statusText = text == null ? "" : text; invalidate(); }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float t = elapsed / 1000f;
        c.drawRect(0, 0, w, h, bgPaint);
        float cx = w / 2f, cy = h * .42f;
        // Each glow follows its own sine and cosine rates so the three do not move in step; this
        // one swings up to 0.34 of the width sideways about every 15 s.
        drawGlow(c, cx + w * .34f * (float) Math.sin(t * .42f), cy - h * .15f + h * .05f * (float) Math.cos(t * .33f), w * .62f, glowColors[0], 92);
        drawGlow(c, cx - w * .36f * (float) Math.cos(t * .37f), cy + h * .20f + h * .04f * (float) Math.sin(t * .48f), w * .56f, glowColors[1], 64);
        drawGlow(c, cx + w * .22f * (float) Math.cos(t * .29f), h * .83f + h * .03f * (float) Math.sin(t * .41f), w * .68f, glowColors[2], 42);
        float r = dp(54);
        ringRect.set(cx - r, cy - r, cx + r, cy + r);
        c.drawCircle(cx, cy, r, ringSoftPaint);
        ringPaint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, new int[]{Color.parseColor("#22D3EE"), Color.parseColor("#3B82F6"), Color.parseColor("#8B5CF6")}, null, Shader.TileMode.CLAMP));
        ringPaint.setAlpha(255);
        // The main 236° arc starts at the top and turns 96° per second, one turn every 3.75 s; the
        // modulo keeps the angle under 360.
        c.save(); c.rotate((t * 96f) % 360f, cx, cy); c.drawArc(ringRect, -90, 236, false, ringPaint); c.restore();
        // A fainter 74° arc at alpha 96 turns the other way at 54° per second; alpha is reset
        // afterwards.
        ringPaint.setAlpha(96); c.save(); c.rotate((-t * 54f) % 360f, cx, cy); c.drawArc(ringRect, 34, 74, false, ringPaint); c.restore(); ringPaint.setAlpha(255);
        if (logo != null) {
            // The logo breathes by ±1.5% of 62 dp, between about 61.1 and 62.9 dp, about every 2.6
            // s.
            float pulse = 1 + .015f * (float) Math.sin(t * 2.4f), size = dp(62) * pulse;
            logoRect.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
            c.drawBitmap(logo, null, logoRect, logoPaint);
        }
        c.drawText("云帆", cx, cy + dp(94), titlePaint);
        c.drawText("一站式 AI 营销平台 · 帮您稳稳获客", cx, cy + dp(118), subPaint);
        c.drawText("手机对小元说话，安排任务", cx, cy + dp(150), featurePaint);
        c.drawText("电脑自动写文章、做视频、发全网", cx, cy + dp(172), featurePaint);
        c.drawText("发布结果与数据，随时查看", cx, cy + dp(194), featurePaint);
        float barW = dp(150), barH = dp(3.2f), barTop = cy + dp(226);
        barRect.set(cx - barW / 2f, barTop, cx + barW / 2f, barTop + barH);
        c.drawRoundRect(barRect, barH / 2f, barH / 2f, barBgPaint);
        // The 54 dp segment (36% of 150 dp) slides from fully left of the bar to fully right every
        // 1.6 s; at half a cycle offset is 102 dp, so left sits 48 dp inside.
        float segmentW = barW * .36f, offset = ((t * .62f) % 1f) * (barW + segmentW), left = barRect.left - segmentW + offset;
        // The clip hides the segment outside the bar, with 1 dp of slack above and below.
        c.save(); c.clipRect(barRect.left, barRect.top - dp(1), barRect.right, barRect.bottom + dp(1));
        barPaint.setShader(new LinearGradient(left, 0, left + segmentW, 0, new int[]{0x0022D3EE, 0xFF22D3EE, 0xFF3B82F6, 0x003B82F6}, new float[]{0f, .34f, .66f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(left, barRect.top, left + segmentW, barRect.bottom, barPaint); c.restore();
        c.drawText(statusText, cx, barRect.bottom + dp(28), statusPaint);
    }

    private void drawGlow(Canvas c, float x, float y, float radius, int color, int alpha) {
        int glow = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        // The radius is held to at least 1 because RadialGradient rejects a radius of zero or
        // less; the glow fades to transparent at its edge.
        glowPaint.setShader(new RadialGradient(x, y, Math.max(radius, 1), new int[]{glow, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, radius, glowPaint);
    }
    private float dp(float v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    private float sp(float v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics()); }
}
