package cz.dorvezo.libsoftphone.filestorage;

import android.os.FileObserver;

/**
 * Access states of an observed file, see {@link FileStorageObserverContainer.FileAccessObserver}.
 */
public enum FileEvent {
    /** Data was written to the file. */
    WRITE(FileObserver.MODIFY),
    /** A writer closed the file. */
    CLOSE_WRITE(FileObserver.CLOSE_WRITE);

    private final int mMask;

    FileEvent(int mask) {
        mMask = mask;
    }

    static FileEvent fromObserverEvent(int event) {
        for (FileEvent fileEvent : values()) {
            if ((event & fileEvent.mMask) != 0) {
                return fileEvent;
            }
        }
        return null;
    }
}
