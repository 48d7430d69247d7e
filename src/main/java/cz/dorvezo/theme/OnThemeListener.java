package cz.dorvezo.theme;

import cz.dorvezo.theme.rule.Rule;

/**
 * A view that applies the theme rules meant for it by itself.
 *
 * @see Theme#apply(android.view.View)
 */
public interface OnThemeListener {
    /**
     * @param rule the rule the theme sets for this view
     * @return true if the view has applied the rule, false to let the theme apply it the default way
     */
    boolean onTheme(Rule rule);
}
