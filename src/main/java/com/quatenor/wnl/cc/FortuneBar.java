/*
 * Draws a horizontal score bar: a light-gray pill across the full width, then an orange-to-red
 * gradient pill from the left whose length is the score's share of the width.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** 运势分数条：先画浅灰底，再按分数比例从左画一段渐变色 */
public class FortuneBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int score;

    public FortuneBar(Context context) {
        this(context, null);
    }

    public FortuneBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(int value) {
        // The score is clamped to 0..100, so 130 draws as 100.
        score = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        // The paint is reused, so the previous frame's gradient is cleared before the track is
        // drawn.
        paint.setShader(null);
        paint.setColor(0xFFF3F3F3);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        float value = getWidth() * score / 100f;
        if (value <= 0) {
            return;
        }
        // The gradient spans only the filled length, so every score shows the full color range;
        // for example, width 300 at score 40 fills 120.
        paint.setShader(new LinearGradient(0, 0, Math.max(value, 1), 0,
                0xFFFFA06A, 0xFFFC4B3C, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, value, getHeight(), radius, radius, paint);
    }
}
