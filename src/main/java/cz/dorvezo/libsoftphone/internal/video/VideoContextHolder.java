package cz.dorvezo.libsoftphone.internal.video;

import org.webrtc.EglBase;

/**
 * The shared root EGL context of the video: created by the first user, released when the last one lets it go.
 * Every {@link #getContext()} is to be matched by a {@link #decrementRef()}.
 */
public final class VideoContextHolder {
    private static EglBase sEglBase;
    private static int sRefCount = 0;

    private VideoContextHolder() {
    }

    public static synchronized EglBase getContext() {
        if (sEglBase == null) {
            sEglBase = EglBase.create();
        }
        sRefCount++;
        return sEglBase;
    }

    public static synchronized void decrementRef() {
        if (--sRefCount == 0) {
            sEglBase.release();
            sEglBase = null;
        }
    }
}
