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

    private final Set<Disposable> mDisposables = new LinkedHashSet<>();
    private boolean mDisposed;

    /**
     * Adds disposable to holder.
     *
     * @param disposable
     *            will be disposed together with the holder.
     */
    public void add(Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        synchronized (this) {
            if (!mDisposed) {
                mDisposables.add(disposable);
                return;
            }
        }
        disposable.dispose();
    }

    /**
     * Removes disposable from holder without disposing it.
     *
     * @param disposable
     *            will be removed from the holder.
     */
    public synchronized void remove(Disposable disposable) {
        mDisposables.remove(disposable);
    }

    /**
     * Disposes all the held disposables.
     */
    @Override
    public void dispose() {
        final List<Disposable> disposables;
        synchronized (this) {
            mDisposed = true;
            disposables = new ArrayList<>(mDisposables);
            mDisposables.clear();
        }
        for (Disposable disposable : disposables) {
            disposable.dispose();
        }
    }
}
