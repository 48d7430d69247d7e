/*
 * Draws three dots whose opacity rises and falls in turn. A repeating linear animator runs its
 * value from 0 to 3 once every 1200 ms and redraws the view on each frame. The animator runs only
 * while the view is attached and shown; it is started or cancelled on each attach, detach and
 * visibility change.
 */
package cz.dorvezo.softphone.message.data;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cz.dorvezo.util.Units;

/**
 * Three dots pulsing one after another while the other party is typing.
 */
public class TypingProgressView extends View {
    private static final int DOTS = 3;
    private static final long CYCLE_DURATION = 1200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDotRadius = Units.dp(3);
    private final int mDotSpacing = Units.dp(4);
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, DOTS);

    public TypingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xff888888);
        mAnimator.setDuration(CYCLE_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> invalidate());
    }

    public void setDotColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content size with the 3 dp radius and 4 dp spacing: width 3 × 6 + 2 × 4 = 26 dp, height
        // 6 dp, both plus padding. resolveSize then lets the parent's spec cap or fix these sizes.
        int width = DOTS * 2 * mDotRadius + (DOTS - 1) * mDotSpacing + getPaddingLeft() + getPaddingRight();
        int height = 2 * mDotRadius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float phase = (Float) mAnimator.getAnimatedValue();
        // The paint's alpha is changed for each dot and restored after the loop, so a translucent
        // color from setDotColor is scaled rather than overwritten.
        int baseAlpha = mPaint.getAlpha();
        float cy = getHeight() / 2f;
        float x = getPaddingLeft() + mDotRadius;
        for (int i = 0; i < DOTS; i++) {
            // The dot whose turn it is is fully opaque, the others fade
            float distance = Math.abs(phase - i - 0.5f);
            // Dot i peaks when the phase is i + 0.5. At phase 0.5, dot 0 gets intensity 1, while
            // dot 1 (distance 1) and dot 2 (distance 2, capped at 1) drop to the 0.3 floor. At
            // phase 1.0, dots 0 and 1 each get 0.5.
            float intensity = Math.max(0.3f, 1f - Math.min(distance, 1f));
            mPaint.setAlpha((int) (baseAlpha * intensity));
            canvas.drawCircle(x, cy, mDotRadius, mPaint);
            x += 2 * mDotRadius + mDotSpacing;
        }
        mPaint.setAlpha(baseAlpha);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    private void updateAnimation() {
        if (isShown() && isAttachedToWindow()) {
            // The isStarted check keeps repeated attach or visibility calls from restarting the
            // cycle at phase 0.
            if (!mAnimator.isStarted()) mAnimator.start();
        } else {
            mAnimator.cancel();
        }
    }
}
