/*
 * Provisions and launches the app, then feeds engine events through RemoteParty and reads the
 * resulting notification extras with extra. The status notification shows the account title and
 * its registration state. That state turns to failed while an untrusted certificate waits at the
 * prompt, and back to registered once the certificate is accepted. Voicemail and missed-call
 * notifications are looked up by the ids of their NotificationType.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import cz.dorvezo.AppHost;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.notification.NotificationType;

/** The engine's registration, certificate, voicemail and missed-call callbacks end in the status notifications. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class StatusNotificationsTest {
    /**
     * Id under which the status notification is posted.
     */
    private static final int STATUS = 1;

    @Test
    public void engineCallbacksShowInTheNotifications() throws Exception {
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        assertEquals("Office (Registered)", extra(STATUS, Notification.EXTRA_TITLE));

        RemoteParty.presentUntrustedCertificate("sip.test", "self-signed");
        AppHost.idle();
        assertEquals("Office (Registration failed)", extra(STATUS, Notification.EXTRA_TITLE));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the untrusted certificate lets the registration succeed again.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Office (Registered)", extra(STATUS, Notification.EXTRA_TITLE));

        RemoteParty.voicemail("alice@sip.test", 2, 1);
        AppHost.idle();
        assertEquals("Office: 2 new, 1 old voicemails", extra(NotificationType.Voicemail.getId(), Notification.EXTRA_TEXT));

        CallEvent call = RemoteParty.ring("sip:bob@sip.test", false);
        AppHost.idle();
        // The ringing call is hung up without being answered, so it counts as missed.
        RemoteParty.hangup(call);
        AppHost.idle();
        assertEquals("1 missed call", extra(NotificationType.MissedCall.getId(), Notification.EXTRA_TITLE));
    }

    private static String extra(int id, String key) {
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Returns null when no notification has this id, and the string "null" when the
        // notification lacks the key, since String.valueOf turns a null object into "null".
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(key));
    }
}
