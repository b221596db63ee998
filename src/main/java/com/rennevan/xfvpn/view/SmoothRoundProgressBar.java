/*
 * Draws a full ring whose stroke is a sweep gradient from the start colour to the end colour,
 * rotated by angle. startAnim turns angle from 0 to 360 once a second, endlessly and at a constant
 * speed, redrawing on every frame. stopAnim cancels the animation and leaves the ring at its last
 * angle. The colour setters take effect at once because onDraw builds a new shader from the
 * current fields on each draw.
 */
package com.rennevan.xfvpn.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 圆形进度条：一圈从开始颜色渐变到结束颜色，动画时转动。
 */
public class SmoothRoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int startColor = 0xFF64B5F6;
    private int endColor = 0xFF0D47A1;
    private float angle;
    private ValueAnimator animator;

    /**
     * The only constructor takes attributes, as inflation from a layout supplies. The stroke is 8
     * dp wide with round caps.
     */
    public SmoothRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    /**
     * Creates the animator once and reuses it. The isStarted check keeps a second call from
     * restarting the turn.
     */
    public void startAnim() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    angle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insets by half the stroke so the ring stays inside the view. At density 2 the stroke is
        // 16 px, so a 100 px view gets an oval from 8 to 92.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setShader(new SweepGradient(cx, cy, startColor, endColor));
        canvas.save();
        canvas.rotate(angle, cx, cy);
        canvas.drawArc(oval, 0, 360, false, paint);
        canvas.restore();
    }
}
