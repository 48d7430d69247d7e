package cz.dorvezo.theme;

import cz.dorvezo.theme.rule.Rule;

/**
 * A view that applies the theme rules meant for it by itself.
 *
 * @see Theme#apply(android.view.View)
 */
public interface OnThemeListener {
    boolean onTheme(Rule rule);
}
