/*
 * Builds its whole layout in code: a vertical container holding a padded horizontal row with a one
 * dp divider below it. The row has a fixed-size icon, hidden until a drawable is set, and a text
 * column that takes the remaining width. Each setter changes only its matching child view.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.util.Units;

/**
 * A row of the message info screen: an icon (a delivery mark or a participant's avatar), what happened
 * (read, delivered or the participant's name), when, and a divider below.
 */
public class MessageInfoItemView extends LinearLayout {
    private final ImageView mIconView;
    private final TextView mInfoView;
    private final TextView mDateView;
    private final View mDividerView;

    public MessageInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The same 12 dp serves as the row padding and as the gap after the icon.
        int padding = Units.dp(12);
        row.setPadding(padding, padding, padding, padding);

        mIconView = new ImageView(context);
        int iconSize = Units.dp(36);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(padding);
        row.addView(mIconView, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mInfoView = new TextView(context);
        mInfoView.setCompoundDrawablePadding(Units.dp(6));
        mDateView = new TextView(context);
        texts.addView(mInfoView);
        texts.addView(mDateView);
        // Width 0 with weight 1 makes the text column take whatever width the icon and padding
        // leave, so long text wraps inside the row.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mDividerView = new View(context);
        mDividerView.setBackgroundColor(0x1f000000);

        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mDividerView, new LayoutParams(LayoutParams.MATCH_PARENT, Units.dp(1)));
        // Hidden at first, so rows without an icon do not reserve its 36 dp.
        mIconView.setVisibility(GONE);
    }

    public void setInfo(String info) {
        mInfoView.setText(info);
    }

    public void setDate(String date) {
        mDateView.setText(date);
    }

    public void setInfoDrawable(Drawable drawable) {
        // The drawable sits before the info text at its intrinsic size; null removes it.
        mInfoView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setIconDrawable(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
        // A null drawable hides the icon entirely and frees its space.
        mIconView.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    public void setDividerVisibility(int visibility) {
        // Takes a View visibility constant such as VISIBLE or GONE.
        mDividerView.setVisibility(visibility);
    }
}
