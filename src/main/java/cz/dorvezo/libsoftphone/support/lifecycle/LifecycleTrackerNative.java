package cz.dorvezo.libsoftphone.support.lifecycle;

import cz.dorvezo.ali.JNI;

/**
 * Package-private methods for JNI.  This is exposed so that the {@link LifecycleTracker} class
 * may be un-exposed.
 */
class LifecycleTrackerNative {
    @JNI
    private static void tryInit() {
        LifecycleTracker.getEventualInstance().onValue(LifecycleTracker::run);
    }
}
