package cz.dorvezo.ali;

import androidx.annotation.Nullable;

/**
 * Handle of a registration (a callback, a running request, ...) held as a long.
 * Closing the handle releases what it stands for; a closed handle has the value 0.
 */
public class Handle extends Pointer implements AutoCloseable {
    @Nullable
    private Runnable mRelease;

    public Handle(long handle, @Nullable Runnable release) {
        super(handle);
        mRelease = handle == 0 ? null : release;
    }

    public synchronized boolean isClosed() {
        return mPointer == 0;
    }

    @Override
    public void close() {
        final Runnable release;
        synchronized (this) {
            if (mPointer == 0) return;
            mPointer = 0;
            release = mRelease;
            mRelease = null;
        }
        if (release != null) release.run();
    }
}
