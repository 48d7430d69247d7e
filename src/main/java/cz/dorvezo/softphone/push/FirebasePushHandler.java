/*
 * Asks Firebase Messaging for the device token and keeps the latest one in a static field that
 * getToken reads. Tokens arrive both from the register request and from
 * MessagingService.onNewToken, and both go through onToken. It ignores null or unchanged values
 * and, while the application runs, refreshes all registrations. Received messages go straight to
 * Application.handlePush.
 */
package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/**
 * Push notifications through Firebase Cloud Messaging: obtains the device token and, with its
 * {@link MessagingService}, hands the received pushes to the {@link Application}.
 */
public class FirebasePushHandler implements PushHandler {
    private static final Log LOG = new Log(FirebasePushHandler.class);

    /**
     * Volatile so that a token written from a Firebase callback thread is seen by readers on other
     * threads.
     */
    private static volatile String sToken;

    @Override
    public void register() {
        // The request is asynchronous; register returns before the token is known.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                onToken(task.getResult());
            } else {
                // A failed request leaves the previous token in place.
                LOG.warning("Failed to get the FCM token: %s", task.getException());
            }
        });
    }

    public static String getToken() {
        return sToken;
    }

    private static void onToken(String token) {
        if (token == null || token.equals(sToken)) {
            return;
        }
        LOG.info("FCM token changed");
        sToken = token;
        if (Application.isRunning()) {
            // the registrations carry the token
            Instance.Registration.updateAll();
        }
    }

    public static class MessagingService extends FirebaseMessagingService {
        @Override
        public void onMessageReceived(@NonNull RemoteMessage message) {
            Application.handlePush(message);
        }

        @Override
        public void onNewToken(@NonNull String token) {
            onToken(token);
        }
    }
}
