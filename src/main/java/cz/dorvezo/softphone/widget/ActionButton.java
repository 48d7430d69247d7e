/*
 * Builds, in code, a vertical column holding a round FloatActionButton with a white title below
 * it, and makes the whole column the click target. The constructor reads the CallControlButton
 * attributes. When a drawable is given, it styles the button through decorateButton; otherwise it
 * sets only the title and the background color. adjustView later moves the column and its contents
 * to the start, center or end of the parent.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;

/**
 * A round call action button with its title under it. The layout sets it with the attributes actionTitle,
 * actionDrawable and actionBackgroundColor (those of CallControlButton), or the code with
 * {@link #decorateButton}.
 */
public class ActionButton extends LinearLayout {

    /**
     * Horizontal placement used by adjustView.
     */
    public enum Align {
        START,
        CENTER,
        END
    }

    private final FloatActionButton mButton;
    private final TextView mTitleView;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mButton = new FloatActionButton(context);
        addView(mButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextColor(Color.WHITE);
        final LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Units.dp(8);
        addView(mTitleView, titleParams);

        // clicks on the title count as clicks on the button
        mButton.setDuplicateParentStateEnabled(true);
        // The inner button takes no clicks itself but mirrors the parent's pressed and focused
        // state. A touch anywhere on the column therefore both clicks this view and highlights the
        // button.
        mButton.setClickable(false);
        setClickable(true);

        final TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CallControlButton);
        final int drawable = attr.getResourceId(R.styleable.CallControlButton_actionDrawable, 0);
        // With no background color attribute, the button background is transparent.
        final int color = attr.getColor(R.styleable.CallControlButton_actionBackgroundColor, Color.TRANSPARENT);
        final CharSequence title = attr.getText(R.styleable.CallControlButton_actionTitle);
        attr.recycle();
        // A drawable id of 0 means the attribute is missing; in that branch the button gets no
        // content description.
        if (drawable != 0) {
            decorateButton(title == null ? null : title.toString(), color, drawable);
        } else {
            mTitleView.setText(title);
            mButton.setButtonBackground(color);
        }
    }

    public void decorateButton(String text, @ColorInt int color, @DrawableRes int drawable) {
        mTitleView.setText(text);
        // The title doubles as the button's content description for accessibility.
        mButton.setContentDescription(text);
        DrawableUtil.decorateButton(mButton, AndroidUtil.getDrawable(drawable), color, true);
    }

    public void adjustView(Align align) {
        // START and END map to start and end gravity; anything else, CENTER included, maps to
        // center horizontal.
        final int gravity = align == Align.START ? Gravity.START : align == Align.END ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Layout gravity is set only under LinearLayout or FrameLayout params; with other params
        // only the inner gravity changes.
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        }
        setGravity(gravity);
        // Needed so that the changed layout params take effect in the parent.
        requestLayout();
    }
}
