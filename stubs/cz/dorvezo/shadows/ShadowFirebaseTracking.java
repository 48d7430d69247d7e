// Stand-in for the libsoftphone engine's Firebase tracking (native FirebaseTracking).
package cz.dorvezo.shadows;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Tracking is enabled when the app has a Firebase app configured. The engine's reports (the testing event, the
 * exceptions and the crash log lines) are written to files/firebase-tracking.log, the report the engine would
 * upload.
 */
@Implements(className = "cz.dorvezo.softphone.firebase.FirebaseTracking")
public class ShadowFirebaseTracking {
    static final String REPORT = "firebase-tracking.log";

    public ShadowFirebaseTracking() {
    }

    @Implementation
    public boolean isFirebaseEnabled() {
        return !FirebaseApp.getApps(AndroidUtil.getApplicationContext()).isEmpty();
    }

    @Implementation
    public void raiseTestingEvent() {
        report("event", "testing event");
    }

    @Implementation
    public void recordException(Throwable throwable) {
        final java.io.StringWriter trace = new java.io.StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        report("exception", trace.toString().trim());
    }

    @Implementation
    public void collectCrashLog(String message) {
        report("log", String.valueOf(message));
    }

    private static synchronized void report(String kind, String text) {
        final Context context = AndroidUtil.getApplicationContext();
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), REPORT), true)) {
            out.write(String.format(Locale.ROOT, "%tFT%<tT %s: %s%n", System.currentTimeMillis(), kind, text));
        } catch (IOException e) {
            new cz.dorvezo.ali.Log(ShadowFirebaseTracking.class).warning("Cannot write the tracking report: %s", e);
        }
    }
}
