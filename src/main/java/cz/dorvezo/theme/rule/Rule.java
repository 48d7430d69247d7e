package cz.dorvezo.theme.rule;

import android.view.View;

/**
 * A single setting that the theme makes on a view, e.g. its color or text.
 *
 * @see cz.dorvezo.theme.OnThemeListener
 */
public abstract class Rule {
    public abstract Object get();

    public abstract void apply(View view);
}
