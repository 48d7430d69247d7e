/*
 * Represents something that can be released, with a factory that wraps a Runnable.
 */
package cz.dorvezo.commons;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A resource (subscription, listener registration, ...) that can be released.
 */
public interface Disposable {

    void dispose();

    static Disposable fromRunnable(Runnable action) {
        Objects.requireNonNull(action, "action is null");
        final AtomicBoolean disposed = new AtomicBoolean();
        return () -> {
            // compareAndSet lets only the first dispose run the action, even when several threads
            // call it at once.
            if (disposed.compareAndSet(false, true)) action.run();
        };
    }
}
