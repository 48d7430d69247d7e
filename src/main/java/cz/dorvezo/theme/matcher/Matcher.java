package cz.dorvezo.theme.matcher;

import android.view.View;

/**
 * Decides whether a theme modifier applies to a view.
 */
public interface Matcher {
    boolean match(View view);
}
