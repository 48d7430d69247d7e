/*
 * Builds four rows of three borderless buttons from DIGITS, followed by a centred close icon. Each
 * button's tag holds its digit string, so one shared click or touch listener can call getTag to
 * tell which key was pressed. The two digit-listener setters apply one listener to all twelve
 * buttons; the close icon takes its own listener.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;

/**
 * The in-call keypad: twelve digit buttons, each tagged with its digit, and a button that closes the keypad.
 */
public class KeypadView extends LinearLayout {
    /**
     * The 4 × 3 entries fill mDigitButtons in reading order: "1" ends up at index 0, "0" at index
     * 10 and "#" at index 11.
     */
    private static final String[][] DIGITS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};

    /**
     * The size must match the twelve entries of DIGITS. More entries would overflow the array, and
     * fewer would leave null slots that the listener setters then dereference.
     */
    private final Button[] mDigitButtons = new Button[12];
    private final ImageView mDismissView;

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Being clickable makes the keypad consume touches on its own background, so they do not
        // fall through to views underneath it.
        setClickable(true);
        setBackgroundColor(context.getColor(R.color.call_screen_bg));
        int i = 0;
        for (String[] rowDigits : DIGITS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (String digit : rowDigits) {
                Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
                button.setText(digit);
                button.setTag(digit);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                mDigitButtons[i++] = button;
            }
            // Zero height with weight 1 gives the four rows equal shares of the height left after
            // the close icon.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        mDismissView = new ImageView(context);
        mDismissView.setImageResource(R.drawable.ic_close_24dp);
        mDismissView.setContentDescription(context.getString(R.string.close));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mDismissView, params);
    }

    public void setOnDismissClickedListener(OnClickListener listener) {
        mDismissView.setOnClickListener(listener);
    }

    public void setOnDigitsClickListener(OnClickListener listener) {
        for (Button button : mDigitButtons) {
            button.setOnClickListener(listener);
        }
    }

    public void setOnDigitsTouchListener(OnTouchListener listener) {
        for (Button button : mDigitButtons) {
            button.setOnTouchListener(listener);
        }
    }
}
