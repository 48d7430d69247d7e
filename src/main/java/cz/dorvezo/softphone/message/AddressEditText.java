package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Input of a recipient address. Reports its keys, also Delete from the soft keyboards that delete text instead (which
 * reaches no key listener), so that Delete in the empty field can remove the last recipient bubble.
 */
public class AddressEditText extends AppCompatEditText {

    public interface OnSoftKeyListener {
        void onSoftKey(KeyEvent event);
    }

    private OnSoftKeyListener mOnSoftKeyListener;

    public AddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnKeyListener((v, keyCode, event) -> {
            // Hardware keys, and those that the soft keyboard sends
            if (mOnSoftKeyListener != null) {
                mOnSoftKeyListener.onSoftKey(event);
            }
            return false;
        });
    }

    public void setOnSoftKeyListener(OnSoftKeyListener listener) {
        mOnSoftKeyListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Keyboards delete text instead of sending Delete; in the empty field report it as the key
                if (beforeLength == 1 && afterLength == 0 && length() == 0 && mOnSoftKeyListener != null) {
                    mOnSoftKeyListener.onSoftKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    mOnSoftKeyListener.onSoftKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
