package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

/**
 * A text view the theme leaves alone: it takes every theme rule and applies none, so that its owner styles it.
 */
public class NoThemeAppCompatTextView extends AppCompatTextView implements OnThemeListener {

    public NoThemeAppCompatTextView(Context context) {
        super(context);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes every rule and applies none, so the view keeps the styling its owner gives it.
     */
    @Override
    public boolean onTheme(Rule rule) {
        return true;
    }
}
