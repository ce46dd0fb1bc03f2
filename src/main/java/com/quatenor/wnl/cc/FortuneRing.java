/*
 * Custom view that draws a score from 0 to 100 as a circular progress ring, starting from the top,
 * with the number and a caption centered inside it.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FortuneRing extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int score;

    public FortuneRing(Context context) { this(context, null); }
    public FortuneRing(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Clamps the score, so 130 becomes 100 and -5 becomes 0, then invalidates the view so it
     * redraws.
     */
    public void setScore(int value) { score = Math.max(0, Math.min(100, value)); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 6.5f * density;
        // The stroke width is subtracted so that the half of the stroke outside the arc's path
        // still fits inside the view.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        RectF oval = new RectF(left, top, left + size, top + size);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFF2F2F2); canvas.drawArc(oval, -90f, 360f, false, paint);
        // The arc sweeps clockwise from the top (-90°), so a score of 75 gives 360 × 75 / 100 =
        // 270°.
        paint.setColor(0xFFFC4B3C); canvas.drawArc(oval, -90f, 360f * score / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF222222); paint.setFakeBoldText(true); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(22f * getResources().getDisplayMetrics().scaledDensity);
        // Offsetting the baseline by half of ascent plus descent centers the glyphs vertically.
        // They are then raised 8dp to leave room for the caption below.
        canvas.drawText(String.valueOf(score), getWidth() / 2f, getHeight() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f - 8f * density, paint);
        paint.setFakeBoldText(false); paint.setColor(0xFF9A9A9A); paint.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText(Chinese.text("综合评价"), getWidth() / 2f, getHeight() / 2f + 16f * density, paint);
    }
}
