/*
 * Tests that reports reach the Firebase tracking log file. A push message with an alert the app
 * cannot parse is fed to the messaging service, and the log is checked for the exception. A
 * settings form with a dialog widget then opens the testing event fragment, and clicking its
 * button adds an event line to the same log. After the test, every FirebaseApp is deleted, so
 * later tests run without one.
 */
package cz.dorvezo.softphone.firebase;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import cz.dorvezo.AppHost;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.forms.activity.PreferencesTest;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.FirebaseTestingEventFragment;
import cz.dorvezo.softphone.push.FirebasePushHandler;

/** A push alert the app cannot read is recorded to the engine's Firebase tracking; the testing event is raised. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class FirebaseTrackingTest {

    @Test
    public void unreadablePushAlertAndTheTestingEventAreRecorded() throws Exception {
        // The form holds one dialog widget, titled "Firebase test", whose fragment is the testing
        // event fragment.
        final Intent intent = PreferencesTest.form("{\"widgets\": [{\"type\": \"dialog\", \"title\": \"Firebase test\","
                + " \"fragment\": \"cz.dorvezo.softphone.app.FirebaseTestingEventFragment\"}]}");
        // The message carries only an alert for a missed call and no caller data, so parsing it
        // fails.
        FirebasePushHandler.MessagingService service = Robolectric.setupService(FirebasePushHandler.MessagingService.class);
        // a missed call without the caller
        service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com")
                .setData(Map.of("alert", "incoming_call_missed")).build());
        AppHost.idle();
        String report = new String(Files.readAllBytes(new File(AppHost.context().getFilesDir(), "firebase-tracking.log").toPath()));
        // The log is passed as the assertion message, so a failure shows what was written.
        assertTrue(report, report.contains("exception: java.lang.Throwable: Exception during parsing push alert : \"incoming_call_missed\""));

        // the testing event, raised from a settings form
        FirebaseApp.initializeApp(AppHost.context(), new FirebaseOptions.Builder() // the app's Firebase configuration
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("app").build());
        // The Firebase app is set up before the form opens, so the testing event has a
        // configuration to report with.
        final PreferencesActivity form = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        PreferencesTest.find(form.getWindow().getDecorView(), "Firebase test").performClick();
        AppHost.idle();
        ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag(FirebaseTestingEventFragment.class.getName()))
                .getView().findViewById(R.id.firebase_testing_event_btn).performClick();
        // The log is read again. It still holds the earlier exception, and now also the event.
        report = new String(Files.readAllBytes(new File(AppHost.context().getFilesDir(), "firebase-tracking.log").toPath()));
        assertTrue(report, report.contains("event: testing event"));
    }

    @After
    public void noFirebase() {
        for (FirebaseApp app : FirebaseApp.getApps(AppHost.context())) {
            // Deletes the app, so later tests run with no Firebase app and no configuration.
            app.delete(); // later tests run without a Firebase configuration
        }
    }
}
