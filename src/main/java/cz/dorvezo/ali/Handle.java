package cz.dorvezo.ali;

import androidx.annotation.Nullable;

/**
 * Handle of a registration (a callback, a running request, ...) held as a long.
 * Closing the handle releases what it stands for; a closed handle has the value 0.
 */
public class Handle extends Pointer implements AutoCloseable {
    @Nullable
    private Runnable mRelease;

    /**
     * @param handle  the handle value, 0 makes an already closed handle
     * @param release run once, when the handle gets closed
     */
    public Handle(long handle, @Nullable Runnable release) {
        super(handle);
        mRelease = handle == 0 ? null : release;
    }

    /**
     * @return true if the handle has been closed
     */
    public synchronized boolean isClosed() {
        return mPointer == 0;
    }

    /**
     * Close the handle, releasing what it stands for. Closing a closed handle does nothing.
     */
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
