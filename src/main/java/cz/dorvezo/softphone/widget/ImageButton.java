/*
 * Keeps a fill color, a ripple color and a shape, and rebuilds the whole background from all three
 * whenever one setter changes, so the shape of the last call applies to both fill and ripple. When
 * drawn, it also paints a non-empty content description, centered and ellipsized to the view
 * width, inside the bottom padding, so callers must leave that padding for the word to show.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button with a flat background color and a ripple; shapes are those of {@link GradientDrawable}
 * ({@link GradientDrawable#RECTANGLE}, {@link GradientDrawable#OVAL}). Its content description shows as its word,
 * under its image.
 */
public class ImageButton extends AppCompatImageButton {

    private int mButtonColor = Color.TRANSPARENT;
    private int mRippleColor = Color.TRANSPARENT;
    /**
     * Shared by the fill and the ripple mask; the one-argument setBackgroundRippleColor keeps the
     * current value.
     */
    private int mShape = GradientDrawable.RECTANGLE;
    private TextPaint mWordPaint;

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

    /**
     * A transparent ripple color means no ripple, and the plain fill becomes the background.
     * Otherwise the fill is wrapped in a RippleDrawable whose white mask of the same shape keeps
     * the ripple inside that shape.
     */
    private void updateBackground() {
        final GradientDrawable content = shape(mButtonColor);
        if (mRippleColor == Color.TRANSPARENT) {
            setBackground(content);
        } else {
            setBackground(new RippleDrawable(ColorStateList.valueOf(mRippleColor), content, shape(Color.WHITE)));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final CharSequence word = getContentDescription();
        if (TextUtils.isEmpty(word)) return;
        // Created on the first draw that has a word to show and reused afterwards; the stroke
        // width only matters for the outline pass.
        if (mWordPaint == null) {
            mWordPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            mWordPaint.setTextAlign(TextPaint.Align.CENTER);
            mWordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            mWordPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        }
        // in the bottom padding, below the image: white, outlined in black to read on any background
        final String text = TextUtils.ellipsize(word, mWordPaint, getWidth(), TextUtils.TruncateAt.END).toString();
        final float x = getScrollX() + getWidth() / 2f;
        // Baseline that centers the text in the bottom padding: the padding center is height -
        // padding/2, shifted by half of ascent plus descent. With height 40, padding 16, ascent -9
        // and descent 3, y = 40 - (16 - 6) / 2 = 35.
        final float y = getScrollY() + getHeight() - (getPaddingBottom() + mWordPaint.ascent() + mWordPaint.descent()) / 2;
        // The black outline is drawn first so the white fill pass lands on top of it, leaving a
        // dark rim around each letter.
        mWordPaint.setStyle(TextPaint.Style.STROKE);
        mWordPaint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, mWordPaint);
        mWordPaint.setStyle(TextPaint.Style.FILL);
        mWordPaint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, mWordPaint);
    }
}
