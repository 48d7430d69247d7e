/*
 * Sizes itself as a square that holds the icon plus equal padding on every side, and can pulse its
 * background alpha with an animator that reverses without end. The padding field is shared state:
 * setLayoutDimensions reads it and adjustIconDimensions rescales it, so the padding in force when
 * setLayoutDimensions runs decides the size. The running animator is kept in a field so that
 * starting a new pulse, stopping, or detaching the view can cancel it.
 */
package cz.dorvezo.softphone.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import cz.dorvezo.util.Units;

/**
 * A round button with an icon in its middle; its size follows the icon's. The background can pulse to draw
 * attention (e.g. while a call is on hold).
 */
public class FloatActionButton extends ImageButton {

    private static final int DEFAULT_ANIMATION_DURATION = 800;

    private int mIconPadding = Units.dp(16);
    private ValueAnimator mBackgroundAnimator;

    public FloatActionButton(Context context) {
        this(context, null);
    }

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
        // Starts with a transparent oval background.
        setButtonBackground(Color.TRANSPARENT);
    }

    /**
     * The button is sized from the drawable's intrinsic size before the drawable is set as the
     * icon.
     */
    public static void setActionDrawable(FloatActionButton button, Drawable drawable) {
        button.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        button.setIconDrawable(drawable);
    }

    public void setLayoutDimensions(int iconWidth, int iconHeight) {
        // Example: a 24x20 icon with mIconPadding 16 gives max(24, 20) + 32 = 56 for both width
        // and height, so the button stays square.
        final int size = Math.max(iconWidth, iconHeight) + 2 * mIconPadding;
        ViewGroup.LayoutParams params = getLayoutParams();
        // With no layout params yet, fresh ones are created; setLayoutParams then requests a new
        // layout.
        if (params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        } else {
            params.width = size;
            params.height = size;
        }
        setLayoutParams(params);
    }

    public void adjustIconDimensions(float scale) {
        // Scales the current padding with truncation, so repeated calls compound: 16 scaled by 0.5
        // twice gives 8, then 4. The layout size is not recomputed; call setLayoutDimensions
        // afterwards so it uses the new padding.
        mIconPadding = (int) (mIconPadding * scale);
        setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
    }

    public void setButtonBackground(@ColorInt int color) {
        setButtonBackground(color, GradientDrawable.OVAL);
    }

    public void setButtonBackground(@ColorInt int color, int shape) {
        setButtonColor(color, shape);
    }

    public int makePressedColor() {
        final int color = getButtonColor();
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers the HSV value to 80% and keeps hue, saturation and alpha; opaque white (value
        // 1.0) becomes value 0.8, about #CCCCCC.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public void playBackgroundAnimation() {
        playBackgroundAnimation(getButtonColor());
    }

    public void playBackgroundAnimation(@ColorInt int color) {
        // Cancelling first keeps a single animator, so two animators never set the same alpha.
        stopBackgroundAnimation();
        setButtonBackground(color);
        final Drawable background = getBackground();
        if (background == null) return;
        // mutate() gives this background its own state, so alpha changes do not reach other
        // drawables loaded from the same resource.
        final Drawable animated = background.mutate();
        // Alpha goes from 255 to 64 (about a quarter) in 800 ms, then back, repeating forever,
        // easing at both ends.
        mBackgroundAnimator = ValueAnimator.ofInt(255, 64);
        mBackgroundAnimator.setDuration(DEFAULT_ANIMATION_DURATION);
        mBackgroundAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mBackgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBackgroundAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mBackgroundAnimator.addUpdateListener(animation -> animated.setAlpha((int) animation.getAnimatedValue()));
        mBackgroundAnimator.start();
    }

    public void stopBackgroundAnimation() {
        if (mBackgroundAnimator != null) {
            mBackgroundAnimator.cancel();
            mBackgroundAnimator = null;
        }
        // The alpha is reset to full even when no animator ran, so the background is left fully
        // opaque.
        final Drawable background = getBackground();
        if (background != null) {
            background.mutate().setAlpha(255);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the endless animator from outliving the window; unlike
        // stopBackgroundAnimation, it leaves the alpha where it was.
        if (mBackgroundAnimator != null) {
            mBackgroundAnimator.cancel();
            mBackgroundAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
