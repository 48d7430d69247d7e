/*
 * Shows an icon followed by a text label in one row. The whole view is clickable, so one click
 * listener set on it covers both parts. setSecurityText also makes the text the view's content
 * description, so accessibility reads the label for the whole control.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * Lock icon with the key exchange of a media stream (audio or video) on the call screen.
 */
public class SecurityLockView extends LinearLayout {
    private final ImageView mImageView;
    private final TextView mTextView;

    public SecurityLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        mImageView = new ImageView(context);
        mTextView = new TextView(context);
        // The gap before the text scales with screen density by integer division: 480 dpi gives 6
        // px and 160 dpi gives 2 px.
        mTextView.setPadding(getResources().getDisplayMetrics().densityDpi / 80, 0, 0, 0);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSecureImage(@DrawableRes int image) {
        mImageView.setImageResource(image);
    }

    public void setSecurityText(CharSequence text) {
        mTextView.setText(text);
        setContentDescription(text);
    }
}
