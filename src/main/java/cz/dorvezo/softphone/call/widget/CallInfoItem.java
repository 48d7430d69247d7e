/*
 * Builds a horizontal row in code: a label taken from the view's android:text attribute, then a
 * value shown as either text or an image. The two value views exclude each other: setInfoText
 * shows the text and hides the image, and setInfoDrawable does the reverse. Whichever of the two
 * is called last decides what the row shows.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * A row of the call info dialog: a label (android:text of the view) and its value as text or as an image.
 */
public class CallInfoItem extends LinearLayout {
    private final TextView mTitleView;
    private final TextView mInfoView;
    private final ImageView mInfoImageView;

    public CallInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitleView = new TextView(context);
        mInfoView = new TextView(context);
        mInfoView.setGravity(Gravity.END);
        mInfoImageView = new ImageView(context);
        // The image starts hidden, so a row whose value is never set shows only an empty text
        // view.
        mInfoImageView.setVisibility(GONE);

        // Requests only android:text. Index 0 of the TypedArray is that single attribute, and
        // recycle returns the array to the pool once it is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTitleView.setText(a.getText(0));
        a.recycle();

        // Zero width with weight 1 gives the label all the space left over, which pushes the value
        // to the end of the row.
        addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mInfoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mInfoImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInfoText(CharSequence text) {
        mInfoImageView.setVisibility(GONE);
        mInfoView.setVisibility(VISIBLE);
        mInfoView.setText(text);
        // The shown text also becomes the accessibility description; setInfoContentDescription can
        // replace it afterwards so the value is read out differently from how it is shown.
        mInfoView.setContentDescription(text);
    }

    public void setInfoContentDescription(CharSequence contentDescription) {
        mInfoView.setContentDescription(contentDescription);
    }

    public void setInfoDrawable(@DrawableRes int resId, CharSequence contentDescription) {
        mInfoView.setVisibility(GONE);
        mInfoImageView.setVisibility(VISIBLE);
        mInfoImageView.setImageResource(resId);
        mInfoImageView.setContentDescription(contentDescription);
    }
}
