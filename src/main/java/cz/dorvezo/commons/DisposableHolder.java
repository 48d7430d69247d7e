/*
 * A lock on this object guards the set and the disposed flag, while each member's dispose runs
 * outside that lock.
 */
package cz.dorvezo.commons;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds disposables and disposes them all at once. Disposables added
 * after the holder has been disposed are disposed right away.
 */
public class DisposableHolder implements Disposable {

    /**
     * Insertion order is the disposal order, and adding the same disposable twice keeps one entry.
     */
    private final Set<Disposable> mDisposables = new LinkedHashSet<>();
    private boolean mDisposed;

    public void add(Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        synchronized (this) {
            if (!mDisposed) {
                mDisposables.add(disposable);
                return;
            }
        }
        // Reached only once the holder is disposed, and runs outside the lock like the loop in
        // dispose.
        disposable.dispose();
    }

    public synchronized void remove(Disposable disposable) {
        mDisposables.remove(disposable);
    }

    @Override
    public void dispose() {
        final List<Disposable> disposables;
        synchronized (this) {
            mDisposed = true;
            // Copies and clears under the lock, then disposes outside it. A second dispose finds
            // the set empty and does nothing, and an add from inside a member's dispose is
            // disposed at once.
            disposables = new ArrayList<>(mDisposables);
            mDisposables.clear();
        }
        for (Disposable disposable : disposables) {
            disposable.dispose();
        }
    }
}
