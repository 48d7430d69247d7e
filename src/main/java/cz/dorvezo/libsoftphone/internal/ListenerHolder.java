package cz.dorvezo.libsoftphone.internal;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * A set of listeners that can be called while they add or remove themselves.
 */
public class ListenerHolder<T> {
    private final CopyOnWriteArraySet<T> mListeners = new CopyOnWriteArraySet<>();

    public void add(T listener) {
        if (listener != null) mListeners.add(listener);
    }

    public void remove(T listener) {
        mListeners.remove(listener);
    }

    public void apply(Consumer<T> action) {
        for (T listener : mListeners) {
            action.accept(listener);
        }
    }
}
