/*
 * Lets a text watcher be written as a lambda that takes only the text after each change; the other
 * two callbacks do nothing.
 */
package cz.dorvezo.libsoftphone.internal.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that only wants the new text.
 */
@FunctionalInterface
public interface TextChangedListener extends TextWatcher {

    void onChanged(String text);

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    default void afterTextChanged(Editable s) {
        // Receives the whole current text after each edit, not only the changed part.
        onChanged(s.toString());
    }
}
