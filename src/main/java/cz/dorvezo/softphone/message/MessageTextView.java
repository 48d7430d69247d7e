/*
 * Builds a horizontal compose row in code: an add-media button on the left and a text field that
 * fills the rest. Every text edit, including setText and clearText, tells the type listener
 * whether the field now holds text. The disabled flag applies to both the field and the media
 * button. The button only appears after setMultimediaSupported(true).
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.util.Units;

/**
 * The text field where a message is composed, with a button for adding media. Reports to its listeners whether
 * the user is typing.
 */
public class MessageTextView extends LinearLayout {

    /**
     * Called from the button's click handler only while the view is not disabled; with no listener
     * set, the click does nothing.
     */
    public interface OnMediaActionListener {
        void onAddMediaClicked(@NonNull View view);
    }

    /**
     * Called after every text change with true when the field holds any text and false when it is
     * empty, so changes made by code are reported too.
     */
    public interface OnMessageTypeListener {
        void sendComposingMessage(boolean isTyping);
    }

    /**
     * Upper bound on visible lines in multi-line mode; single-line mode uses 1.
     */
    private static final int MAX_LINES = 6;

    private final EditText mEditText;
    private final ImageButton mAddMediaButton;
    private OnMediaActionListener mOnMediaActionListener;
    private OnMessageTypeListener mOnMessageTypeListener;
    /**
     * Checked again in the click handler, so a click that still reaches the button while disabled
     * is dropped.
     */
    private boolean mDisabled;
    /**
     * Remembered so that setDisabled re-enables the media button only when media are supported.
     */
    private boolean mMultimediaSupported;

    public MessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mAddMediaButton = new ImageButton(context, null, android.R.attr.borderlessButtonStyle);
        mAddMediaButton.setImageResource(R.drawable.ic_file);
        mAddMediaButton.setContentDescription(context.getString(R.string.cd_attach));
        mAddMediaButton.setPadding(Units.dp(12), Units.dp(4), Units.dp(12), Units.dp(16));
        // Hidden until setMultimediaSupported(true) makes it visible.
        mAddMediaButton.setVisibility(GONE);
        mAddMediaButton.setOnClickListener(v -> {
            if (!mDisabled && mOnMediaActionListener != null) {
                mOnMediaActionListener.onAddMediaClicked(v);
            }
        });

        mEditText = new EditText(context);
        mEditText.setBackground(null);
        mEditText.setHint(R.string.alert_message);
        mEditText.setPadding(Units.dp(12), Units.dp(8), Units.dp(12), Units.dp(8));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mOnMessageTypeListener != null) {
                    // TextUtils.isEmpty treats an empty Editable as no text, so deleting the last
                    // character sends false.
                    mOnMessageTypeListener.sendComposingMessage(!TextUtils.isEmpty(s));
                }
            }
        });
        // Starts in multi-line mode with at most MAX_LINES lines.
        setMultilineMode(true);

        addView(mAddMediaButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the field take all the width left after the button, and
        // the full width when the button is gone.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setOnMediaActionListener(OnMediaActionListener listener) {
        mOnMediaActionListener = listener;
    }

    public void setOnMessageTypeListener(OnMessageTypeListener listener) {
        mOnMessageTypeListener = listener;
    }

    public void setMultimediaSupported(boolean supported) {
        mMultimediaSupported = supported;
        // GONE rather than INVISIBLE hands the button's space over to the text field.
        mAddMediaButton.setVisibility(supported ? VISIBLE : GONE);
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        mEditText.setEnabled(!disabled);
        // The button stays disabled while media are unsupported, even when the view itself is
        // enabled.
        mAddMediaButton.setEnabled(!disabled && mMultimediaSupported);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void setSelection(int position) {
        // Clamps to the text length because EditText rejects positions past the end; for example,
        // position 10 in "hello" becomes 5.
        mEditText.setSelection(Math.min(position, mEditText.length()));
    }

    public void clearText() {
        // Clearing the editable fires the text watcher, so the type listener receives false.
        mEditText.getText().clear();
    }

    public void setMultilineMode(boolean multiLine) {
        // Both modes are plain text with sentence capitalisation; they differ only in the
        // multi-line flag and the line cap.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (multiLine) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            mEditText.setMaxLines(MAX_LINES);
        } else {
            mEditText.setMaxLines(1);
        }
        mEditText.setInputType(inputType);
    }
}
