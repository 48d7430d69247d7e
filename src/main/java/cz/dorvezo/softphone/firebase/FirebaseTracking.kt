/*
 * Declares native methods for Firebase: an enabled check, a test event, exception recording and
 * crash-log messages.
 */
package cz.dorvezo.softphone.firebase

import cz.dorvezo.ali.JNI

class FirebaseTracking {

    @JNI
    external fun isFirebaseEnabled(): Boolean

    @JNI
    external fun raiseTestingEvent()

    @JNI
    external fun recordException(throwable: Throwable)

    @JNI
    external fun collectCrashLog(message: String?)
}
