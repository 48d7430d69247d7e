/*
 * Draws a horizontal track whose start side is filled up to the progress, with a round thumb at
 * the progress point, and turns touches into progress values. A touch becomes a fraction 0..1 of
 * the track, which the subclass maps to a progress through progressForFraction.
 * setProgressInternal then clamps that value to 0..max and tells the listener only when it
 * actually changed. The listener hears onStartTracking on touch down, progress changes while the
 * user drags, and onStopTracking on up or cancel.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.util.Units;

/**
 * A horizontal slider over the range 0..max: a track, the filled part up to the progress and a thumb that the
 * user drags. Subclasses decide which values the progress takes.
 */
public abstract class BaseSlider extends View {

    public interface OnProgressChangeListener {
        void onStartTracking(BaseSlider seekBar);

        void onStopTracking(BaseSlider seekBar);

        /**
         * fromUser is true only for changes coming from touches; setProgress and setMax report
         * false.
         */
        void onProgressChanged(BaseSlider seekBar, float progress, boolean fromUser);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius sets both the preferred height (twice the radius plus padding) and the inset of
     * the track at each end, so the thumb at either end stays inside the padding.
     */
    private final int mThumbRadius = Units.dp(8);
    private final int mTrackHeight = Units.dp(2);

    private float mMax = 100f;
    private float mProgress;
    private OnProgressChangeListener mListener;

    public BaseSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(0x42FFFFFF);
        mProgressPaint.setColor(0xFFFFFFFF);
        mThumbPaint.setColor(0xFFFFFFFF);
        setFocusable(true);
    }

    protected abstract float progressForFraction(float fraction);

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /**
     * Re-clamps the current progress to the new max, so lowering max below the progress moves the
     * progress down and fires onProgressChanged with fromUser false.
     */
    public void setMax(float max) {
        mMax = max;
        setProgressInternal(mProgress, false);
    }

    public float getMax() {
        return mMax;
    }

    public void setProgress(float progress) {
        setProgressInternal(progress, false);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setColor(int color) {
        mProgressPaint.setColor(color);
        mThumbPaint.setColor(color);
        // The track keeps the colour's RGB but takes alpha 0x42, as the default track does; for
        // example 0xFF2196F3 gives a track of 0x422196F3.
        mTrackPaint.setColor((color & 0x00FFFFFF) | 0x42000000);
        invalidate();
    }

    private void setProgressInternal(float progress, boolean fromUser) {
        // Clamping happens before the equality check, so pushing past an end fires once. Example
        // with max 100: progress 120 becomes 100, and a following 130 also clamps to 100 and is
        // dropped.
        final float clamped = Math.max(0f, Math.min(mMax, progress));
        if (clamped == mProgress) return;
        mProgress = clamped;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, mProgress, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is the thumb diameter (16 dp) plus vertical padding. The width
        // comes from the parent's spec, with the suggested minimum as the fallback.
        final int height = resolveSize(2 * mThumbRadius + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    private float trackStart() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackWidth() {
        // Kept at least 1, so the division in trackTouch never divides by zero on a view narrower
        // than the thumb plus padding.
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2f * mThumbRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float start = trackStart();
        final float end = start + trackWidth();
        // A max of 0 or less puts the thumb at the start instead of dividing by it.
        final float fraction = mMax > 0 ? mProgress / mMax : 0f;
        final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In RTL the thumb moves leftwards from the right end. Example: fraction 0.25 on a 200-px
        // track starting at 20 gives x 170 instead of 70.
        final float thumbX = rtl ? end - fraction * trackWidth() : start + fraction * trackWidth();

        canvas.drawRect(start, centerY - mTrackHeight / 2f, end, centerY + mTrackHeight / 2f, mTrackPaint);
        // The filled part runs from the start edge to the thumb, which in RTL means from the thumb
        // to the right end.
        canvas.drawRect(rtl ? thumbX : start, centerY - mTrackHeight / 2f, rtl ? end : thumbX,
                centerY + mTrackHeight / 2f, mProgressPaint);
        canvas.drawCircle(thumbX, centerY, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parents such as scroll views from taking over the drag while the thumb is
                // held; this is released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (mListener != null) mListener.onStartTracking(this);
                // Applying the down position means a tap jumps straight to the touched point.
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before onStopTracking, so listeners see the last
                // value before tracking ends.
                trackTouch(event);
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) mListener.onStopTracking(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(MotionEvent event) {
        // Example: a track starting at 20 with width 200 and a touch at x 70 give fraction 0.25,
        // or 0.75 in RTL. Touches beyond the track clamp to 0 or 1 before the subclass maps them.
        float fraction = (event.getX() - trackStart()) / trackWidth();
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) fraction = 1f - fraction;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgressInternal(progressForFraction(fraction), true);
    }
}
