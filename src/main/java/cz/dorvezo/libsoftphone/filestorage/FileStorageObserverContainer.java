/*
 * Runs FileObserver subclasses that turn raw event masks into FileEvent changes, storing at most
 * one observer per path. observe registers and starts an observer, replacing any earlier one for
 * the same path; cancelObserve stops and drops it.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.os.FileObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the running file observers, one per observed path.
 */
public class FileStorageObserverContainer {
    /**
     * Concurrent map, so observe and cancelObserve may be called from different threads without
     * outside locking.
     */
    private final Map<String, FileAccessObserver> mObservers = new ConcurrentHashMap<>();

    public abstract static class FileAccessObserver extends FileObserver {
        private final String mPath;
        /**
         * The last event passed on. Repeats are dropped, so a run of MODIFY events gives one WRITE
         * callback, and only a CLOSE_WRITE passes next.
         */
        private FileEvent mLastEvent;

        @SuppressWarnings("deprecation")
        public FileAccessObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }

        @Override
        public final void onEvent(int event, String path) {
            // fromObserverEvent checks WRITE before CLOSE_WRITE, so a mask carrying both bits
            // counts as WRITE. Masks with neither bit are ignored.
            FileEvent fileEvent = FileEvent.fromObserverEvent(event);
            if (fileEvent == null || fileEvent == mLastEvent) {
                return;
            }
            mLastEvent = fileEvent;
            onFileAccessStateChanged(fileEvent);
        }

        public abstract void onFileAccessStateChanged(FileEvent event);
    }

    public void observe(FileAccessObserver observer) {
        // put returns the observer it replaced. Stopping it before starting the new one leaves a
        // single active watcher per path.
        FileAccessObserver previous = mObservers.put(observer.getPath(), observer);
        if (previous != null) {
            previous.stopWatching();
        }
        observer.startWatching();
    }

    public void cancelObserve(String path) {
        // Unknown paths are a no-op.
        FileAccessObserver observer = mObservers.remove(path);
        if (observer != null) {
            observer.stopWatching();
        }
    }
}
