/*
 * Draws a line chart of integer levels 0 to 5. Six evenly spaced grid lines are labeled from
 * LEVELS top to bottom, followed by a translucent area under the polyline, the polyline itself, a
 * dot at each point and a label under each dot. setTrend stores the arrays and requests a redraw,
 * and onDraw reads them on every draw.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自绘的运势趋势折线图：左侧六档刻度，底部每个点的标签。
 */
public class FortuneChart extends View {
    private static final String[] LEVELS = {"极佳", "不错", "还行", "平平", "不佳", "很差"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path fill = new Path();
    private final Path line = new Path();

    /** 5 极佳，0 很差；超出范围的按边界画 */
    private int[] trend = new int[0];
    private String[] labels = new String[0];

    public FortuneChart(Context context) {
        this(context, null);
    }

    public FortuneChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTrend(int[] levels, String[] labels) {
        // The arrays are kept by reference, so changes to them show on the next redraw. Null
        // becomes empty, which draws only the grid.
        this.trend = levels == null ? new int[0] : levels;
        this.labels = labels == null ? new String[0] : labels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        float left = 42 * density; // 给左边的档位名腾出宽度
        float right = getWidth() - 18 * density;
        float top = 8 * density;
        float bottom = getHeight() - 26 * density; // 留出底下标签那一行
        float span = bottom - top;
        float plotLeft = left + 12 * density;

        // 六道横线，左边标上档位名，极佳在上、很差在下
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(11 * scaledDensity);
        paint.setColor(0xFFB0B0B0);
        for (int i = 0; i < LEVELS.length; i++) {
            // Row i sits at fraction i/5 of the plot height, so LEVELS[0] is the top line.
            float y = top + span * i / (LEVELS.length - 1f);
            paint.setColor(0xFFF0F0F0);
            paint.setStrokeWidth(1);
            canvas.drawLine(plotLeft, y, right, y, paint);
            paint.setColor(0xFFB0B0B0);
            canvas.drawText(Chinese.text(LEVELS[i]), left - 6 * density, y + 4 * density, paint);
        }

        // Extra entries in the longer array are ignored.
        int count = Math.min(trend.length, labels.length);
        if (count < 2) {
            return; // 少于两个点连不成线，只留横线
        }
        float step = (right - plotLeft) / (count - 1f);
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            // Levels are clamped to 0..5 and inverted, since level 5 maps to the top row. With a
            // span of 200, level 3 lands 80 below top.
            int level = trend[i] < 0 ? 0 : Math.min(trend[i], LEVELS.length - 1);
            xs[i] = plotLeft + step * i;
            ys[i] = top + (LEVELS.length - 1 - level) * span / (LEVELS.length - 1f);
        }

        // 线下面垫一层半透明的同色
        fill.rewind();
        line.rewind();
        line.moveTo(xs[0], ys[0]);
        // The fill outline drops from the first point to the bottom edge, follows the points, then
        // returns to the bottom under the last point, closing the area below the line.
        fill.moveTo(xs[0], bottom);
        fill.lineTo(xs[0], ys[0]);
        for (int i = 1; i < count; i++) {
            line.lineTo(xs[i], ys[i]);
            fill.lineTo(xs[i], ys[i]);
        }
        fill.lineTo(xs[count - 1], bottom);
        fill.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33FC4B3C);
        // The fill is drawn before the stroke so the line sits on top.
        canvas.drawPath(fill, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFFC4B3C);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            // Each dot uses the red set before the loop or at the end of the previous pass. The
            // label switches the paint to gray and centered text, so the red is restored
            // afterwards for the next dot.
            canvas.drawCircle(xs[i], ys[i], 4 * density, paint);
            // 点的底下标上对应的标签
            paint.setColor(0xFF9A9A9A);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(11 * scaledDensity);
            canvas.drawText(Chinese.text(labels[i]), xs[i], getHeight() - 4 * density, paint);
            paint.setColor(0xFFFC4B3C);
        }
    }
}
