package cz.dorvezo.commons;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A resource (subscription, listener registration, ...) that can be released.
 */
public interface Disposable {

    /**
     * Releases the resource. Calling it more than once has no further effect.
     */
    void dispose();

    /**
     * Creates a disposable that runs the action on the first {@link #dispose()}.
     *
     * @param action is run once when disposed.
     * @return A newly created disposable.
     */
    static Disposable fromRunnable(Runnable action) {
        Objects.requireNonNull(action, "action is null");
        final AtomicBoolean disposed = new AtomicBoolean();
        return () -> {
            if (disposed.compareAndSet(false, true)) action.run();
        };
    }
}
