/*
 * Writes a provisioning file with calls-answered-elsewhere turned on, sets up the FCM messaging
 * service, and hands it four data-only pushes in turn. It idles after each push so the work it
 * triggers finishes. Each push is checked through the text of the notification whose id matches
 * its type, and the test push must also show a toast.
 */
package cz.dorvezo.softphone.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import cz.dorvezo.AppHost;
import cz.dorvezo.softphone.notification.NotificationType;

/** Pushes handed to the FCM service wake the app and end in their notifications. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class PushTest {

    @Test
    public void pushesEndInTheirNotifications() throws Exception {
        // The extra element is spliced in right after the closing password tag, before the service
        // is set up.
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getDir("data", 0), "provisioning.xml"))) {
            out.write(AppHost.PROVISIONING.replace("</password>",
                    "</password><saveAndNotifyCallsAnsweredElseWhere>1</saveAndNotifyCallsAnsweredElseWhere>").getBytes());
        }
        FirebasePushHandler.MessagingService service = Robolectric.setupService(FirebasePushHandler.MessagingService.class);

        service.onMessageReceived(push(Map.of("alert", "incoming_call_missed", "c", "bob@sip.test", "s", "alice@sip.test")));
        AppHost.idle();
        // The missed-call text is only the user part of the caller's address, the text before the
        // at sign.
        assertEquals("bob", text(NotificationType.MissedCall));

        service.onMessageReceived(push(Map.of("alert", "incoming_call_answered_elsewhere", "c", "carol", "s", "alice@sip.test")));
        AppHost.idle();
        assertEquals("Call from carol answered elsewhere", text(NotificationType.CallIncomingAnsweredElsewhere));

        service.onMessageReceived(push(Map.of("alert", "push_account_expired", "account", "Office")));
        AppHost.idle();
        // The account-expired and test pushes share the Push type, so each check reads whatever
        // the latest push of that type left.
        assertEquals("Account Office has expired", text(NotificationType.Push));

        service.onMessageReceived(push(Map.of("verb", "PushTest", "s", "alice@sip.test")));
        AppHost.idle();
        assertEquals("The test push notification arrived", text(NotificationType.Push));
        assertEquals("Push notifications work", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds an incoming FCM message that has only a data payload; the builder's argument is the
     * message's recipient.
     */
    private static RemoteMessage push(Map<String, String> data) {
        return new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(data).build();
    }

    /**
     * Looks the notification up by the id of its type and returns its main text, or null when none
     * is posted; a null text becomes the string "null" through String.valueOf.
     */
    private static String text(NotificationType type) {
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(type.getId());
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
