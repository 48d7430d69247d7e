/*
 * Shows the sent digits on one line with a cross button at the end. The cross is INVISIBLE
 * whenever the text is empty, and a click on it calls the registered OnCrossClickedListener. Only
 * setText changes the text; a click on the cross by itself does not clear it.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/**
 * The DTMF digits sent in the call, with a cross button that clears them.
 */
public class DtmfView extends LinearLayout {

    public interface OnCrossClickedListener {
        void onCrossClicked();
    }

    private final TextView mTextView;
    private final ImageView mCrossView;

    public DtmfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTextView = new TextView(context);
        mTextView.setSingleLine();
        // Truncating at the start keeps the latest digits visible when the string is longer than
        // the line, so the oldest digits are the ones replaced by the ellipsis.
        mTextView.setEllipsize(TextUtils.TruncateAt.START);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mCrossView = new ImageView(context);
        mCrossView.setImageResource(R.drawable.ic_close_24dp);
        mCrossView.setContentDescription(context.getString(R.string.delete));
        addView(mTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mCrossView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Goes through setText so that the cross starts hidden.
        setText("");
    }

    public void setText(String text) {
        mTextView.setText(text);
        // INVISIBLE rather than GONE keeps the cross's width, so the centred text does not shift
        // sideways when the first digit appears or the text is emptied.
        mCrossView.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
    }

    public void setOnCrossClickedListener(OnCrossClickedListener listener) {
        // Null removes the click handler. Otherwise a lambda adapts the View click to the
        // listener's argument-free callback.
        mCrossView.setOnClickListener(listener == null ? null : v -> listener.onCrossClicked());
    }
}
