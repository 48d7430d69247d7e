package cz.dorvezo.theme.rule;

import android.view.View;

/**
 * A single setting that the theme makes on a view, e.g. its color or text.
 *
 * @see cz.dorvezo.theme.OnThemeListener
 */
public abstract class Rule {
    /**
     * @return the value the rule sets
     */
    public abstract Object get();

    /**
     * Applies the rule to a view in the default way.
     */
    public abstract void apply(View view);
}
