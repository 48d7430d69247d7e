/*
 * Builds each notification action from a PendingIntent, a title and an icon, and tags it with its
 * action type. Call actions broadcast an event id and a video flag, and mark-read broadcasts a
 * list of stream keys. Reply broadcasts a stream key with an inline text field, or opens the
 * conversation on older Android; view opens the given activity intent. requestCode gives each
 * action kind and target its own request code, so their PendingIntents don't replace each other.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;

import java.util.ArrayList;

/**
 * Builds the actions of the call and message notifications. The actions that need no screen are broadcast to the
 * {@link NotificationBroadcastReceiver}; each action has its kind in the extra {@value #EXTRA_ACTION_TYPE}.
 */
final class NotificationActionFactory {
    /**
     * Key of the string that names the action kind in each action's extras, such as "answer" or
     * "mark_read".
     */
    static final String EXTRA_ACTION_TYPE = "action_type";

    private NotificationActionFactory() {
    }

    static NotificationCompat.Action createAnswerAction(Context context, long eventId) {
        // The three answer actions share ACTION_ANSWER and differ only in the video flag and the
        // request code, so each keeps its own PendingIntent.
        return callAction(context, NotificationBroadcastReceiver.ACTION_ANSWER, eventId, false,
                R.drawable.answer_call, R.string.answer_call, "answer");
    }

    static NotificationCompat.Action createAnswerVideoAction(Context context, long eventId) {
        return callAction(context, NotificationBroadcastReceiver.ACTION_ANSWER, eventId, true,
                R.drawable.answer_call, R.string.notification_action_answer_video, "answer_video");
    }

    static NotificationCompat.Action createAnswerNoVideoAction(Context context, long eventId) {
        return callAction(context, NotificationBroadcastReceiver.ACTION_ANSWER, eventId, false,
                R.drawable.answer_call, R.string.notification_action_answer_no_video, "answer_no_video");
    }

    static NotificationCompat.Action createDismissAction(Context context, long eventId) {
        return callAction(context, NotificationBroadcastReceiver.ACTION_REJECT, eventId, false,
                R.drawable.ic_call_end_36dp, R.string.dismiss, "dismiss");
    }

    static NotificationCompat.Action createHangupAction(Context context, long eventId) {
        return callAction(context, NotificationBroadcastReceiver.ACTION_HANGUP, eventId, false,
                R.drawable.ic_call_end_36dp, R.string.notification_action_hangup, "hangup");
    }

    static NotificationCompat.Action createMarkReadAction(Context context, ArrayList<String> streamKeys, NotificationEmitter.Type type) {
        final Intent intent = new Intent(NotificationBroadcastReceiver.ACTION_MARK_READ, null, context, NotificationBroadcastReceiver.class)
                .putStringArrayListExtra(NotificationBroadcastReceiver.EXTRA_STREAM_KEYS, streamKeys)
                .putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_TYPE, type);
        // The request code depends only on the action and the notification type. A later mark-read
        // action of the same type therefore reuses this PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its stream keys with the newest list.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode("mark_read", type),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Icon 0 gives the action no icon. The semantic action lets the system and wearables
        // recognise it as mark-as-read, and it runs without opening a screen.
        return new NotificationCompat.Action.Builder(0, AndroidUtil.getResources().getString(R.string.notification_action_mark_read), pendingIntent)
                .addExtras(typeExtras("mark_read"))
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build();
    }

    static NotificationCompat.Action createReplyAction(Context context, Intent conversationIntent, String streamKey, NotificationEmitter.Type type) {
        final String label = AndroidUtil.getResources().getString(R.string.notification_action_reply);
        // Inline replies need Android 7.0 (API 24); below that, the reply action only opens the
        // conversation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode("reply", type),
                    conversationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return new NotificationCompat.Action.Builder(0, label, pendingIntent).addExtras(typeExtras("reply")).build();
        }
        final Intent intent = new Intent(NotificationBroadcastReceiver.ACTION_REPLY, null, context, NotificationBroadcastReceiver.class)
                .putExtra(NotificationBroadcastReceiver.EXTRA_STREAM_KEY, streamKey)
                .putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_TYPE, type);
        // The system adds the typed text to this intent when the reply is sent, so it is not made
        // immutable here; its mutability flag comes from the helper instead.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode("reply", type), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentNotificationCompat.getReplyMutabilityFlag());
        // The receiver reads the typed reply from the RemoteInput results under KEY_REPLY_TEXT.
        final RemoteInput remoteInput = new RemoteInput.Builder(NotificationBroadcastReceiver.KEY_REPLY_TEXT)
                .setLabel(label)
                .build();
        // Generated replies let the system suggest reply texts. The reply semantic action,
        // together with showing no user interface, lets the reply be sent from the notification
        // itself.
        return new NotificationCompat.Action.Builder(0, label, pendingIntent)
                .addRemoteInput(remoteInput)
                .addExtras(typeExtras("reply"))
                .setAllowGeneratedReplies(true)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build();
    }

    static NotificationCompat.Action createMessageViewAction(Intent intent) {
        final Context context = AndroidUtil.getContext();
        // The request code is keyed by the intent's action, so view actions for intents with
        // different actions get separate PendingIntents.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode("view", intent.getAction()),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, AndroidUtil.getResources().getString(R.string.notification_action_view), pendingIntent)
                .addExtras(typeExtras("view"))
                .build();
    }

    private static NotificationCompat.Action callAction(Context context, String action, long eventId, boolean video,
                                                        int icon, int title, String actionType) {
        final Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class)
                .putExtra(NotificationBroadcastReceiver.EXTRA_EVENT_ID, eventId)
                .putExtra(NotificationBroadcastReceiver.EXTRA_VIDEO, video);
        // The request code is keyed by action type and event id, so the hangup action of event 42
        // uses the hash of "hangup:42" and never replaces another call's action.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode(actionType, eventId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, AndroidUtil.getResources().getString(title), pendingIntent)
                .addExtras(typeExtras(actionType))
                .build();
    }

    private static android.os.Bundle typeExtras(String actionType) {
        final android.os.Bundle extras = new android.os.Bundle();
        extras.putString(EXTRA_ACTION_TYPE, actionType);
        return extras;
    }

    /**
     * The target is turned into text first: a notification type through its getId, anything else
     * through String.valueOf, such as a long event id or an intent action (null gives "null"). The
     * code is the hash of "type:target".
     */
    private static int requestCode(String actionType, Object target) {
        return (actionType + ":" + (target instanceof NotificationEmitter.Type
                ? ((NotificationEmitter.Type) target).getId() : String.valueOf(target))).hashCode();
    }
}
