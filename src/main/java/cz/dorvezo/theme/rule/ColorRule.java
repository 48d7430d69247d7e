package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.TextView;

/**
 * Sets a color: the text color of text views, the background color of the other views.
 */
public class ColorRule extends Rule {
    private final Integer mColor;

    public ColorRule(Integer color) {
        mColor = color;
    }

    @Override
    public Integer get() {
        return mColor;
    }

    @Override
    public void apply(View view) {
        if (mColor == null) {
            return;
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(mColor);
        } else {
            view.setBackgroundColor(mColor);
        }
    }
}
