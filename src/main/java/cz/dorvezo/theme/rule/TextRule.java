/*
 * Holds a fixed string and sets it as the text of a view when applied. Views that are not
 * TextViews are left unchanged.
 */
package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.TextView;

/**
 * Sets the text of a text view.
 */
public class TextRule extends Rule {
    private final String mText;

    public TextRule(String text) {
        mText = text;
    }

    @Override
    public String get() {
        return mText;
    }

    @Override
    public void apply(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(mText);
        }
    }
}
