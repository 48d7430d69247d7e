/*
 * Declares the application service that builds, shows, updates and cancels the softphone's
 * notifications: status, call-on-hold, missed-call, push, voicemail, message and call-event
 * notifications. Cancel and show calls identify notifications by NotificationEmitter.Type values,
 * such as NotificationType constants, dynamic types or unknown types. Message notifications can
 * also be cancelled one thread at a time or all together.
 */
package cz.dorvezo.softphone.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

public interface SoftphoneNotificationHandler extends Application.Service {

    /**
     * The application id is joined with a fixed suffix, so the group key differs for each
     * application id.
     */
    String MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_MESSAGE_GROUP";

    int MAX_NOTIFICATION_LINES = 5;

    Notification createStatusNotification(Context context, String text, int smallIconId, int progressMax, boolean indeterminate);

    void showCallOnHoldNotification();

    void showMissedCallNotification(Context context);

    void showPushNotification(String message);

    void showPushNotification(String message, NotificationCompat.Style style);

    void cancelNotification(NotificationEmitter.Type type);

    void cancelAllNotifications();

    void updateNotificationAttributes();

    void cancelMessageNotification(String threadId);

    void cancelAllMessageNotifications();

    void showNotification(Context context, NotificationEmitter.Type type, String text, int badgeCounter);

    void processPushAlert(PushAlert pushAlert);

    void updateVoicemailNotification(AccountXml account, Voicemail.Record voicemailRecord);

    void showNotificationForMessageEvent(MessageEvent newMessage, UnreadMessagesInfo unreadMessagesInfo, NotificationEmitter.Type type);

    void showNotificationForCallEvent(CallEvent newCall, Call.State callState);

}
