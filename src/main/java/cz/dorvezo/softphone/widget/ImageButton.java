package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button with a flat background color and a ripple; shapes are those of {@link GradientDrawable}
 * ({@link GradientDrawable#RECTANGLE}, {@link GradientDrawable#OVAL}).
 */
public class ImageButton extends AppCompatImageButton {

    private int mButtonColor = Color.TRANSPARENT;
    private int mRippleColor = Color.TRANSPARENT;
    private int mShape = GradientDrawable.RECTANGLE;

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setBackgroundRippleColor(@ColorInt int color) {
        setBackgroundRippleColor(color, mShape);
    }

    public void setBackgroundRippleColor(@ColorInt int color, int shape) {
        mRippleColor = color;
        mShape = shape;
        updateBackground();
    }

    protected void setButtonColor(@ColorInt int color, int shape) {
        mButtonColor = color;
        mShape = shape;
        updateBackground();
    }

    protected int getButtonColor() {
        return mButtonColor;
    }

    private GradientDrawable shape(int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(mShape);
        drawable.setColor(color);
        return drawable;
    }

    private void updateBackground() {
        final GradientDrawable content = shape(mButtonColor);
        if (mRippleColor == Color.TRANSPARENT) {
            setBackground(content);
        } else {
            setBackground(new RippleDrawable(ColorStateList.valueOf(mRippleColor), content, shape(Color.WHITE)));
        }
    }
}
