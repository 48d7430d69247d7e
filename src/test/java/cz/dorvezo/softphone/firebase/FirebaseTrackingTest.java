package cz.dorvezo.softphone.firebase;

import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import cz.dorvezo.AppHost;
import cz.dorvezo.softphone.push.FirebasePushHandler;

/** A14: a push alert the app cannot read is recorded to the engine's Firebase tracking. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTrackingTest {

    @Test
    public void unreadablePushAlertIsRecorded() throws Exception {
        AppHost.provision();
        FirebasePushHandler.MessagingService service = Robolectric.setupService(FirebasePushHandler.MessagingService.class);
        // a missed call without the caller
        service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com")
                .setData(Map.of("alert", "incoming_call_missed")).build());
        AppHost.idle();
        String report = new String(Files.readAllBytes(new File(AppHost.context().getFilesDir(), "firebase-tracking.log").toPath()));
        assertTrue(report, report.contains("exception: java.lang.Throwable: Exception during parsing push alert : \"incoming_call_missed\""));
    }
}
