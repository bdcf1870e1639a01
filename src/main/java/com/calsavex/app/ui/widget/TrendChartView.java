/*
 * Draws the home screen's seven-day trend as two lines over a shared scale: reads in the primary
 * colour and likes in cyan, one point per day with the day label (Fmt.dayLabel) underneath.
 * setData copies the points (null entries dropped) and redraws; null or an empty list clears the
 * chart. Without an exact height from the layout the view asks for 160dp.
 */
package com.calsavex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calsavex.app.R;
import com.calsavex.app.model.DailyStats;
import com.calsavex.app.util.Fmt;
import com.calsavex.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

/** 首页近 7 日趋势图（阅读 / 点赞） */
public class TrendChartView extends View {

    /**
     * Holds a copy of the caller's list with null entries removed; the list order sets the points'
     * left-to-right order and matches the xs array that drawLine indexes.
     */
    private final List<DailyStats.TrendPoint> points = new ArrayList<>();
    private final Paint readPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint likePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Has no colour of its own: drawLine sets it to the line's colour before drawing that line's
     * dots.
     */
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by both series: drawLine resets it before building each line, so no Path is created
     * while drawing.
     */
    private final Path path = new Path();

    public TrendChartView(Context context) {
        this(context, null);
    }

    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ui.dp rounds, so 2dp becomes 4px at xhdpi (density 2).
        float stroke = Ui.dp(context, 2f);
        readPaint.setStyle(Paint.Style.STROKE);
        readPaint.setStrokeWidth(stroke);
        readPaint.setColor(ContextCompat.getColor(context, R.color.primary));
        likePaint.setStyle(Paint.Style.STROKE);
        likePaint.setStrokeWidth(stroke);
        likePaint.setColor(ContextCompat.getColor(context, R.color.cyan));
        dotPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(ContextCompat.getColor(context, R.color.stroke));
        labelPaint.setTextSize(Ui.dp(context, 10f));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.text_tertiary));
    }

    /** 设置数据；null 清空。 */
    public void setData(List<DailyStats.TrendPoint> data) {
        points.clear();
        if (data != null) {
            for (DailyStats.TrendPoint p : data) if (p != null) points.add(p);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY keeps the given height. AT_MOST gives 160dp or the limit, whichever is smaller,
        // and UNSPECIFIED gives 160dp.
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(Ui.dp(getContext(), 160f), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int n = points.size();
        // With no points, nothing is drawn, not even the grid lines.
        if (n == 0) return;

        float pad = Ui.dp(getContext(), 12f);
        float labelH = Ui.dp(getContext(), 18f);
        float left = getPaddingLeft() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad;
        float bottom = getHeight() - getPaddingBottom() - labelH;
        // If padding and the label band leave no room, the chart is skipped.
        if (right <= left || bottom <= top) return;

        // 共用刻度，阅读和点赞在同一比例下对比
        long max = 1;
        // Starting at 1 keeps the division in drawLine from being by zero. If every value is 0,
        // both lines lie flat on the bottom grid line.
        for (DailyStats.TrendPoint p : points) max = Math.max(max, Math.max(p.read, p.like));

        // 三条横向参考线
        for (int i = 0; i <= 2; i++) {
            // i = 0, 1 and 2 put the lines at the top, the middle and the bottom of the plot area.
            float y = top + (bottom - top) * i / 2f;
            c.drawLine(left, y, right, y, gridPaint);
        }

        // 各点横坐标：均分宽度，只有一个点时居中
        float[] xs = new float[n];
        // The label baseline sits a third of the 18dp band above the bottom padding, so the text
        // fits inside the band under the plot.
        float baseLabel = getHeight() - getPaddingBottom() - labelH / 3f;
        for (int i = 0; i < n; i++) {
            // For example, with 7 points and 300px between left and right, the points sit 50px
            // apart.
            xs[i] = n > 1 ? left + (right - left) * i / (n - 1) : (left + right) / 2f;
            c.drawText(Fmt.dayLabel(points.get(i).date), xs[i], baseLabel, labelPaint);
        }

        // Reads are drawn first, so the likes line and its dots are painted over them where the
        // two cross.
        drawLine(c, true, max, xs, top, bottom);
        drawLine(c, false, max, xs, top, bottom);
    }

    private void drawLine(Canvas c, boolean read, long max, float[] xs, float top, float bottom) {
        Paint p = read ? readPaint : likePaint;
        float r = Ui.dp(getContext(), 2.5f);
        dotPaint.setColor(p.getColor());
        path.reset();
        for (int i = 0; i < xs.length; i++) {
            DailyStats.TrendPoint pt = points.get(i);
            // Negative values are clamped to 0 so a point never falls below the bottom line.
            long v = Math.max(0, read ? pt.read : pt.like);
            // For example, with max 200 and a value of 50, y lies a quarter of the plot height
            // above the bottom.
            float y = bottom - (bottom - top) * v / max;
            if (i == 0) path.moveTo(xs[i], y); else path.lineTo(xs[i], y);
            c.drawCircle(xs[i], y, r, dotPaint);
        }
        // A single point draws only its dot, since a path of one moveTo has no segment.
        if (xs.length > 1) c.drawPath(path, p);
    }
}
