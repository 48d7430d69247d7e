/*
 * Handles broadcasts from notification actions. The exit request runs even when the application is
 * not running; every other action is dropped unless it is. Call actions find the call by the event
 * id extra, then answer, reject or hang it up. Message actions mark streams read or send a typed
 * reply, and then cancel the notification named by the notification-type extra.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Receives the actions of the notifications that are handled without opening a screen: exiting the
 * application, answering, rejecting and hanging up calls, marking messages read and replying to them.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

    public static final String ACTION_EXIT_APP_REQUEST = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";
    public static final String ACTION_ANSWER = "cz.dorvezo.softphone.ACTION_ANSWER";
    public static final String ACTION_REJECT = "cz.dorvezo.softphone.ACTION_REJECT";
    public static final String ACTION_HANGUP = "cz.dorvezo.softphone.ACTION_HANGUP";
    public static final String ACTION_MARK_READ = "cz.dorvezo.softphone.ACTION_MARK_READ";
    public static final String ACTION_REPLY = "cz.dorvezo.softphone.ACTION_REPLY";

    /**
     * Extras read by the actions: the event id and video flag for call actions, one stream key for
     * a reply, a list of keys for mark-read, and the notification type for cancelling.
     */
    public static final String EXTRA_EVENT_ID = "eventId";
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_STREAM_KEY = "streamKey";
    public static final String EXTRA_STREAM_KEYS = "streamKeys";
    public static final String EXTRA_NOTIFICATION_TYPE = "notificationType";
    /**
     * Key under which the RemoteInput results hold the reply text.
     */
    public static final String KEY_REPLY_TEXT = "replyText";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        LOG.info("Notification action %s", action);
        // This is checked before the running test, so exiting works whatever state the application
        // is in.
        if (ACTION_EXIT_APP_REQUEST.equals(action)) {
            Application.terminator.execute();
            return;
        }
        // The remaining actions use application services. When the application is not running they
        // are only logged, and the notification stays.
        if (!Application.isRunning()) {
            LOG.warning("Ignoring %s, the application is not running", action);
            return;
        }
        switch (action) {
            case ACTION_ANSWER:
            case ACTION_REJECT:
            case ACTION_HANGUP:
                // A missing event id reads as -1 and a missing video flag as false, so answering
                // without the flag takes audio only.
                onCallAction(context, action, intent.getLongExtra(EXTRA_EVENT_ID, -1), intent.getBooleanExtra(EXTRA_VIDEO, false));
                break;
            case ACTION_MARK_READ: {
                // If the list is missing, nothing is marked, but the notification is still
                // cancelled.
                final ArrayList<String> streamKeys = intent.getStringArrayListExtra(EXTRA_STREAM_KEYS);
                if (streamKeys != null) {
                    Application.getService(MessageHandler.class).markMessagesRead(streamKeys);
                }
                cancelNotification(intent);
                break;
            }
            case ACTION_REPLY:
                onReply(intent);
                break;
            default:
                break;
        }
    }

    private void onCallAction(Context context, String action, long eventId, boolean video) {
        // Takes the first call among all calls whose event id matches. If none matches, the action
        // is logged and ignored.
        final CallEvent call = CallUtil.getAllCalls().filter(c -> c.getEventId() == eventId).findFirst().orElse(null);
        if (call == null) {
            LOG.warning("No call %d for %s", eventId, action);
            return;
        }
        switch (action) {
            case ACTION_ANSWER:
                // The one flag asks for both incoming and outgoing video. The call screen opens
                // after the answer is requested.
                Application.getService(GuiCallHandler.class).answerCallFromGui(call, new Call.DesiredMedia(video, video));
                CallActivity.startCallActivity(context);
                break;
            case ACTION_REJECT:
                Instance.Calls.rejectIncomingHere(call, "Dismissed from the notification");
                break;
            // Only the three call actions reach this method, so anything other than answer or
            // reject is a hangup.
            default:
                Instance.Calls.hangup(call, "Hung up from the notification");
                break;
        }
    }

    private void onReply(Intent intent) {
        // With no results bundle, empty text or no stream key, nothing is sent and the
        // notification is left in place.
        final Bundle input = RemoteInput.getResultsFromIntent(intent);
        final CharSequence text = input != null ? input.getCharSequence(KEY_REPLY_TEXT) : null;
        final String streamKey = intent.getStringExtra(EXTRA_STREAM_KEY);
        if (text == null || text.length() == 0 || streamKey == null) {
            return;
        }
        final MessageHandler handler = Application.getService(MessageHandler.class);
        // the sender observes its LiveData, which needs the main thread (where the receiver runs)
        handler.sendMessage(text.toString(), streamKey, null, null, Collections.emptyList(), null);
        // A reply also marks its stream read, then removes the notification.
        handler.markMessagesRead(streamKey);
        cancelNotification(intent);
    }

    private void cancelNotification(Intent intent) {
        // Without a type extra, no notification is cancelled.
        final NotificationEmitter.Type type = intent.getParcelableExtra(EXTRA_NOTIFICATION_TYPE);
        if (type != null) {
            Application.getService(SoftphoneNotificationHandler.class).cancelNotification(type);
        }
    }
}
