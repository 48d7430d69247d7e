/*
 * Builds, posts and cancels the app's Android notifications for calls, missed calls, chat
 * messages, meeting chat, voicemail, push alerts and the status notification. Most show paths
 * gather title, text, actions, channel and style, often wait for a contact avatar from the image
 * loader, and then go through buildNotification. The result is handed to the NotificationEmitter
 * under a NotificationEmitter.Type, so later cancels can find it by that type. onServiceCreated
 * must run first because it makes the emitter and channel manager, and onServiceStarted creates
 * the image loader that the avatar paths use. Two maps remember the dynamic per-conversation and
 * per-sender types, so message notifications can be cancelled one stream at a time.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.filestorage.RecordingsMigrationWorker;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelFactory;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelIntent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.channel.ChannelInfo;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs as a runtime service of the application and implements both the meeting-chat and the
 * softphone notification interfaces, so a single emitter and a single channel manager back both.
 */
public class CommonNotificationHandler extends ServiceManager.RuntimeService<Application.Service>
        implements ChimeNotificationHandler, SoftphoneNotificationHandler {

    /**
     * Source-retention marker with no members. It tags the defaults argument of
     * showMessageNotification and is not kept in compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Defaults {
    }

    /**
     * Source-retention marker with no members. It is not kept in compiled classes and has no
     * runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
    }

    /**
     * Sentinel for the count argument. buildNotification calls setNumber only when count differs
     * from -1, so a count of 0 still sets a number of zero.
     */
    private static final int NO_COUNT = -1;

    private static final Log LOG = new Log(CommonNotificationHandler.class);
    /**
     * Sound URI naming a resource called empty.wav inside this app's package, built once at class
     * load. The on-hold notification passes it as its custom sound, which makes buildNotification
     * drop the default sound bit and clear vibration.
     */
    private static final Uri DUMMY_SOUND = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav", AndroidUtil.getContext().getPackageName()));
    /**
     * Created in onServiceStarted. Every path that loads an avatar calls it, so those paths need
     * the service to have started first.
     */
    private ImageLoader mImageLoader;
    /**
     * Pixel size read from the stream icon dimension. It is used when drawing fallback avatar
     * bitmaps.
     */
    private int mNotificationIconSize;

    /**
     * Posts and hides notifications keyed by NotificationEmitter.Type. Created in
     * onServiceCreated.
     */
    private NotificationEmitter mEmitter;

    /**
     * Maps the sender account id to the dynamic type of each per-sender meeting-chat notification,
     * so cancelAllChimeMessageNotifications can hide them. It is cleared and refilled on every
     * meeting-chat post on Android N and later.
     */
    private final HashMap<String, NotificationEmitter.Type> mChimeMessageNotificationGroupsTypes = new HashMap<>();

    /**
     * Maps the stream key to the dynamic type of each per-conversation message notification posted
     * on Android N and later. It is cleared and rebuilt on every message post, so it reflects only
     * the conversations of the latest post.
     */
    private final HashMap<String, NotificationEmitter.Type> mMessageNotificationGroupsTypes = new HashMap<>();

    @Override
    public void onServiceCreated() {
        // Both helpers must exist before onServiceStarted, which uses them at once. The emitter
        // receives NotificationType::createFromId and this handler.
        mEmitter = new NotificationEmitter(NotificationType::createFromId, this);
        mChannelManager = new ChannelManager(this);
    }

    @Override
    public void onServiceStarted() {
        // Hides whatever the emitter still shows before any channel or notification is set up.
        mEmitter.hideAll();
        // Notification channels exist only from API 26. On older releases no channel work happens
        // here, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            // persistent channels
            mChannelManager.addPersistentChannel("SDKForegroundServiceRepository");
            mChannelManager.addPersistentChannel(RecordingsMigrationWorker.NOTIFICATION_CHANNEL_ID);

            // Registers the default channel set. The message channel starts without a sound URI
            // until updateNotificationAttributes replaces it.
            registerNotificationChannels();
        }

        // Bound to the application context, so the loader is not tied to an activity's lifecycle.
        mImageLoader = new ImageLoader(Glide.with(AndroidUtil.getApplicationContext()));
        mNotificationIconSize = AndroidUtil.getDimension(R.dimen.dimen_stream_icon);
    }

    /**
     * Maps a call's state to the call notification to show or cancel. Ringing, trying and
     * established states collect title, text, actions, channel and priority in locals, then post
     * once the avatar loads. Terminal states cancel the call notifications and then either show
     * the answered-elsewhere notice or re-post for another live call. Any other state posts
     * nothing.
     */
    @Override
    public void showNotificationForCallEvent(CallEvent event, Call.State callState) {
        Context context = AndroidUtil.getContext();
        String title = context.getString(R.string.app_name);
        String text = "";
        int icon = R.drawable.ic_notification_call;
        NotificationType notificationType = NotificationType.CallInProgress;
        boolean showNotification = true, autoCancel = false;
        String category = null;
        PendingIntent fullScreenPendingIntent = null;
        ArrayList<NotificationCompat.Action> actions = null;
        // The contact and its transport URI feed the avatar lookup and the fallback avatar bitmap.
        final StreamParty contact = event.getRemoteUser().toStreamParty();
        final String identifier = contact.getCurrentTransportUri();
        final Bundle extras = new Bundle();
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // The in-progress channel and type are the defaults. Only a ringing call can switch them
        // to the incoming variants.
        ChannelIntent channel = SoftphoneChannelIntent.CallInProgress;

        // The diversion header value is appended to the text after a bullet. For Trying it shows
        // only when the account enables the diversion header, while the ringing and established
        // branches show it whenever it is non-empty. Without a diversion, the account name is
        // appended when account titles are enabled.
        String diversion = event.getAttribute("Diversion");
        switch (callState) {
            case Trying:
                text = context.getString(R.string.notification_call_outgoing);
                if (!TextUtils.isEmpty(diversion) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, diversion);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, event.getAccountName());
                }
                title = getCallNotificationTitle(event);
                actions = new ArrayList<>();
                // An outgoing call gets a single hang-up action tied to its event id.
                actions.add(NotificationActionFactory.createHangupAction(context, event.getEventId()));
                break;
            case IncomingRinging:
                // A call that offers video gets its own text and two answer actions, one with
                // video and one without.
                text = AndroidUtil.getResources().getString(Instance.Calls.offersIncomingVideo(event) ? R.string.notification_call_incoming_video : R.string.notification_call_incoming);
                if (!TextUtils.isEmpty(diversion)) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, diversion);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, event.getAccountName());
                }
                title = getCallNotificationTitle(event);
                notificationType = NotificationType.CallIncoming;
                autoCancel = true;
                actions = new ArrayList<>();
                long eventId = event.getEventId();
                // The event id also goes into the extras that the content intent built below
                // carries.
                extras.putLong("eventId", eventId);
                if (Instance.Calls.offersIncomingVideo(event)) {
                    actions.add(NotificationActionFactory.createAnswerVideoAction(context, eventId));
                    actions.add(NotificationActionFactory.createAnswerNoVideoAction(context, eventId));
                } else {
                    actions.add(NotificationActionFactory.createAnswerAction(context, eventId));
                }
                actions.add(NotificationActionFactory.createDismissAction(context, eventId));
                priority = NotificationCompat.PRIORITY_HIGH;
                category = NotificationCompat.CATEGORY_CALL;
                // Only when the helper decides that nothing else will surface the call does the
                // notification move to the incoming channel and get a full-screen intent that
                // launches CallActivity. Otherwise it stays on the in-progress channel.
                if (shouldShowNotificationForIncomingCall()) {
                    channel = SoftphoneChannelIntent.CallIncoming;
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0
                    // and an equal intent, instead of reusing it.
                    fullScreenPendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            CallActivity.getStartCallActivityIntent(context,
                                    true), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                break;

            case Established:
                text = context.getString(R.string.notification_call_progress);
                if (!TextUtils.isEmpty(diversion)) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, diversion);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, event.getAccountName());
                }
                title = getCallNotificationTitle(event);
                autoCancel = true;
                actions = new ArrayList<>();
                actions.add(NotificationActionFactory.createHangupAction(context, event.getEventId()));
                // Once the call is answered, the ringing notification is removed. The in-progress
                // one is posted below.
                cancelNotification(NotificationType.CallIncoming);
                break;

            case IncomingMissed:
                // A missed call refreshes the missed-call summary, then runs the same cleanup as
                // the other terminal states.
                showMissedCallNotification(context);
                // falls through
            case IncomingAnsweredElsewhere:
            case IncomingRejected:
            case Terminated:
            case Error:
            case Busy:
            case Unauthorized:
            case IncomingForwarded:
                // Every terminal state clears all three call notification types before deciding
                // what to show next.
                cancelNotification(NotificationType.CallIncomingAnsweredElsewhere);
                cancelNotification(NotificationType.CallInProgress);
                cancelNotification(NotificationType.CallIncoming);
                // Answered elsewhere shows a notice, and every other terminal state looks for
                // another live call to re-post. Both branches return, so the posting code below
                // never runs for terminal states.
                switch (callState) {
                    case IncomingAnsweredElsewhere:
                        showCallAnsweredElseWhereNotification(event);
                        break;
                    default:
                        tryNotifyOtherCall();
                        return;
                }
                return;

            default:
                showNotification = false;
                break;
        }
        if (showNotification) {
            // Address-book contacts give a lookup URI, which is later passed to addPerson.
            // Contacts from other sources give null.
            final String lookupUri = contact.contactId != null && contact.contactId.source == ContactSource.ADDRESS_BOOK
                    ? ContactsUtil.getLookupUri(contact.contactId.id) : null;
            final Intent intent = getIntent(context, CallActivity.class, Intent.ACTION_MAIN).putExtras(extras);
            // These copies exist because the lambda can capture only effectively final locals, and
            // several of these variables were reassigned above.
            final String finalTitle = title;
            final String finalText = text;
            final ArrayList<NotificationCompat.Action> finalActions = actions;
            final NotificationType finalNotificationType = notificationType;
            final boolean finalAutoCancel = autoCancel;
            final int finalPriority = priority;
            final PendingIntent finalFullScreenPendingIntent = fullScreenPendingIntent;
            final String finalCategory = category;
            final ChannelIntent finalChannelIntent = channel;
            // The notification is posted from the loader's callback. A null image falls back to a
            // default avatar drawn from the transport URI at mNotificationIconSize. The defaults
            // argument is 0, so no default sound, vibration or lights are requested.
            mImageLoader.loadNotificationAvatar(contact, false, image -> {
                Bitmap bitmap = image != null ? image : AvatarDrawable.getDefaultNotificationBitmap(identifier, contact.getCurrentTransportUri(), mNotificationIconSize);
                showNotification(intent, finalTitle, finalText, finalText, null, finalActions, 0, null, finalNotificationType, bitmap, icon, true, finalAutoCancel, finalPriority, finalFullScreenPendingIntent, finalCategory, finalChannelIntent, NO_COUNT, lookupUri);
            });
        }
    }

    /**
     * Decides whether a ringing call needs the full-screen incoming notification. Each early check
     * returns false, either on release 28 or below or when something else will surface the call.
     * Only a backgrounded app, without a system-managed telecom account in managed mode and
     * without a call screen, gets true.
     */
    private boolean shouldShowNotificationForIncomingCall() {
        // no fullscreen reaction on older versions
        if (Build.VERSION.SDK_INT <= 28) {
            return false;
        }

        // if app isn't in background, we don't need a notification
        if (!Utils.isAppInBackground()) {
            return false;
        }
        // if managed connection service is active, we don't need a notification
        if ("managed".equals(SoftphoneGuiContext.instance().callIntegrationMode.get())
                && TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent()) {
            return false;
        }
        // call screen will be shown, no need for a fullscreen notification
        if (CallUtil.shouldShowCallScreen()) {
            return false;
        }
        return true;
    }

    /**
     * Re-posts the notification for a surviving call after another call ended. Nothing happens
     * unless non-terminal calls remain.
     */
    private void tryNotifyOtherCall() {
        if (Instance.Calls.getNonTerminalCount() > 0) {
            // only the first call of each conference is checked
            CallEvent establishedOne = null;
            CallEvent outgoing = null;
            // Ringing calls are re-posted as soon as they are found, so several may be posted. For
            // trying and established calls, only the last one found in list order is kept.
            for (String id : Instance.Calls.Conferences.list()) {
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                if (calls.length == 0)
                    continue;
                Call.State callState = Instance.Calls.getState(calls[0]);
                if (callState.isTerminal())
                    continue;
                if (callState == Call.State.IncomingRinging)
                    showNotificationForCallEvent(calls[0], callState);
                else if (callState == Call.State.Established)
                    establishedOne = calls[0];
                else if (callState == Call.State.Trying) {
                    outgoing = calls[0];
                }
            }
            // an outgoing call takes precedence over an established one
            if (outgoing != null)
                showNotificationForCallEvent(outgoing, Call.State.Trying);
            else if (establishedOne != null)
                showNotificationForCallEvent(establishedOne, Call.State.Established);
        }

    }

    /**
     * Builds one summary notification from the missed-call counter and the newest missed events. A
     * counter of zero or less cancels the notification instead.
     */
    @Override
    public void showMissedCallNotification(Context context) {
        int count = SoftphoneGuiContext.instance().missedCount.get();
        if (count > 0) {
            //List to check for up to 5 latest missed calls
            CallEventQuery query = new CallEventQuery();
            // Queries the legacy call-history stream with the given result mask. The fetch is
            // capped at five events: a count of 3 fetches at most 3, and a count of 9 fetches at
            // most 5.
            query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            query.resultMask = 2;
            EventPaging paging = new EventPaging();
            paging.limit = Math.min(count, 5);
            EventFetchResult result = Instance.Events.fetch(query, paging);

            //no missed call events found, nothing to show
            if(result.events.length == 0) {
                return;
            }

            String title = AndroidUtil.getResources().getQuantityString(R.plurals.lbl_missed_calls, count, count);
            // Below API 24 the app name is appended to the title after a bullet.
            if (Build.VERSION.SDK_INT < 24) {
                title = AndroidUtil.getResources().getString(R.string.notification_bullet, title, AndroidUtil.getResources().getString(R.string.app_name));
            }
            String text = null;
            NotificationCompat.InboxStyle style = null;
            // When the count is above 1, the text repeats the plural label. When it is exactly 1,
            // the text is the caller's address, later extended with the diversion or the account
            // name.
            if (count > 1) {
                text = AndroidUtil.getResources().getQuantityString(R.plurals.lbl_missed_calls, count, count);
            } else {
                text = MessageUtil.getEventAddress(result.events[0]);
            }
            // The ticker always names the newest fetched event's address, whatever the count.
            final String ticker = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(result.events[0]));
            if (count == 1) {
                String diversion = result.events[0].getAttribute("Diversion");
                if (!TextUtils.isEmpty(diversion) && AccountUtil.isAccountLevelDiversionHeaderEnabled(result.events[0].getAccountId())) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, diversion);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getResources().getString(R.string.notification_bullet, text, result.events[0].getAccountName());
                }
            } else if (count <= 5) {
                style = new NotificationCompat.InboxStyle();
                for (Event event : result.events) {
                    String diversion = event.getAttribute("Diversion");
                    if (!TextUtils.isEmpty(diversion) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
                        style.addLine(AndroidUtil.getResources().getString(R.string.notification_bullet, MessageUtil.getEventAddress(event), diversion));
                    } else if (Utils.showAccountTitle()) {
                        style.addLine(AndroidUtil.getResources().getString(R.string.notification_bullet, MessageUtil.getEventAddress(event), event.getAccountName()));
                    } else {
                        style.addLine(MessageUtil.getEventAddress(event));
                    }
                }
            } else {
                text = null;
            }
            final Intent intent = getIntent(context, HomeActivity.class, "cz.dorvezo.softphone.MISSED_CALL");
            final int icon = R.drawable.ic_notification_call_missed;
            // Only a single missed call waits for the caller's avatar, falling back to the app
            // icon bitmap. Multiple missed calls post at once without a large icon.
            if (count == 1) {
                final StreamParty contact = result.events[0].getRemoteUser(0).toStreamParty();
                final String finalTitle = title;
                final String finalText = text;
                final NotificationCompat.InboxStyle finalStyle = style;
                mImageLoader.loadNotificationAvatar(contact, false, image -> {
                    final Bitmap bitmap = image != null ? image : AndroidUtil.getBitmap(R.drawable.icon_notification);
                    showNotification(intent, finalTitle, finalText, ticker, finalStyle, null, NO_COUNT, null, NotificationType.MissedCall, bitmap, icon, false, true, NotificationCompat.PRIORITY_DEFAULT, null, null, SoftphoneChannelIntent.CallMissed, count, null);
                });
            } else {
                showNotification(intent, title, text, ticker, style, null, NO_COUNT, null, NotificationType.MissedCall, null, icon, false, true, NotificationCompat.PRIORITY_DEFAULT, null, null, SoftphoneChannelIntent.CallMissed, count, null);
            }
        } else {
            cancelNotification(NotificationType.MissedCall);
        }
    }

    /**
     * Posts message notifications for all unread messages. On Android N and later it posts one
     * notification per conversation in a shared group, plus a summary when several conversations
     * are unread. Before N only the combined summary is posted. The type argument names the
     * summary, and MessageAutoHide strips its actions.
     */
    @Override
    public void showNotificationForMessageEvent(MessageEvent event, UnreadMessagesInfo unreadMessagesInfo, NotificationEmitter.Type type) {
        // The stream is skipped when its notify attribute converts to false. The conversion is
        // given true as its fallback value.
        if (!Types.toBool(event.getStream().getAttribute("notify"), true)) {
            return;
        }
        Context context = AndroidUtil.getContext();
        String accountId = event.getAccountId();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        StreamParty contact = event.getRemoteUser(0).toStreamParty();
        final String identifier = contact.getCurrentTransportUri();
        // With several conversations, the title is the app name and the text counts messages and
        // conversations. With one conversation, the title is the chat name and the text is an
        // unread count.
        boolean hasManyConversations = unreadMessagesInfo.getConversationCount() > 1;
        String title;
        String text;
        final int defaults = Notification.DEFAULT_ALL;
        if (hasManyConversations) {
            title = AndroidUtil.getResources().getString(R.string.app_name);
            text = AndroidUtil.getResources().getString(R.string.lbl_msg_conversation, unreadMessagesInfo.getUnreadMessageList().size(), unreadMessagesInfo.getConversationCount());
        } else {
            title = MessageUtil.getChatName(event.getStream());
            // On API 23 and below, a single conversation is still titled with the app name and
            // treated as many. This also changes how each message is abbreviated below.
            if (Build.VERSION.SDK_INT <= 23) {
                title = AndroidUtil.getResources().getString(R.string.app_name);
                hasManyConversations = true;
            }
            text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, unreadMessagesInfo.getUnreadMessageList().size(), unreadMessagesInfo.getUnreadMessageList().size());
        }
        // Tapping opens the message detail screen when only one conversation is unread, and the
        // home screen otherwise.
        Intent intent = getConversationIntent(context, unreadMessagesInfo.isOnlyOneConversationUnread());
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // auto-hide notifications get no actions
        if (type != NotificationType.MessageAutoHide) {
            ArrayList<String> streamKeys = new ArrayList<>();
            for (MessageEvent messageEvent : unreadMessagesInfo.getUnreadMessageList()) {
                streamKeys.add(messageEvent.getStreamKey());
            }
            // Mark-read receives the stream key of every unread message, one entry per message, so
            // the same key can appear more than once.
            actions.add(NotificationActionFactory.createMarkReadAction(context, streamKeys, type));
            // if there is an unreadMessage from one conversation, add reply functionality.
            if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
                intent.putExtra("streamKey", event.getStreamKey());
                actions.add(NotificationActionFactory.createReplyAction(context, intent, event.getStreamKey(), type));
            } else {
                actions.add(NotificationActionFactory.createMessageViewAction(intent));
            }
            // Show the notification as "peek" only when user can interact with it.
            priority = NotificationCompat.PRIORITY_HIGH;
        }
        final int notificationPriority = priority;

        //Only on Android versions older than 8 we use attributes on specific stream.
        //For other versions we have to use channel.
        Uri streamSound = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // When the stream has a notification attribute, it is parsed as the summary's sound
            // URI.
            String messageSoundAttribute = Types.toString(event.getStream().getAttribute("notification"));
            if (messageSoundAttribute != null) {
                streamSound = Uri.parse(messageSoundAttribute);
            }
        }
        // Keeps conversations in first-seen order, keyed by stream key, so group notifications are
        // posted in the order of their first unread message.
        LinkedHashMap<String, NotificationGroup> groupNotifications = new LinkedHashMap<>();
        List<MessageEvent> unreadMessages = unreadMessagesInfo.getUnreadMessageList();
        for (MessageEvent messageEvent : unreadMessages) {
            List<EventAttachment> attachments = null;
            // Attachments are copied into a list only when the message has some. Otherwise the
            // list stays null, which createNotificationContent treats as no attachments.
            if (messageEvent.getAttachmentCount() > 0) {
                attachments = new ArrayList<>();
                for (int i = 0; i < messageEvent.getAttachmentCount(); i++) {
                    attachments.add(messageEvent.getAttachmentAt(i));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String messageText = MessageUtil.getAbbreviatedMessage(messageEvent, false);
                String streamKey = messageEvent.getStreamKey();
                String chatName = MessageUtil.getChatName(messageEvent.getStream());
                NotificationCompat.InboxStyle messageStyle;
                // The first message of a conversation creates its group with a new style and a
                // preview line. That line is built with multipleMessages true, so exactly one line
                // comes back and get(0) succeeds. Later messages of the same conversation only
                // raise the group's count.
                if (!groupNotifications.containsKey(streamKey)) {
                    StreamParty party = messageEvent.getRemoteUser(0).toStreamParty();
                    messageStyle = new NotificationCompat.InboxStyle();
                    String content = createNotificationContent(messageText, attachments, true).get(0);
                    groupNotifications.put(streamKey, new NotificationGroup(messageStyle, chatName, content, streamKey, party));
                } else {
                    NotificationGroup notificationGroup = groupNotifications.get(streamKey);
                    notificationGroup.incrementCount();
                    messageStyle = notificationGroup.getStyle();
                }
                // Lines added to the group's style use multipleMessages true whenever more than
                // one message is unread across all conversations, not only within this
                // conversation.
                for (String line : createNotificationContent(messageText, attachments, unreadMessages.size() > 1)) {
                    messageStyle.addLine(line);
                }
            }
            // The combined summary style gets lines for every message, abbreviated according to
            // hasManyConversations.
            String messageText = MessageUtil.getAbbreviatedMessage(messageEvent, hasManyConversations);
            for (String line : createNotificationContent(messageText, attachments, unreadMessages.size() > 1)) {
                style.addLine(line);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The map is rebuilt from scratch, so cancelMessageNotification sees only the
            // conversations of this post.
            mMessageNotificationGroupsTypes.clear();
            for (Map.Entry<String, NotificationGroup> entry : groupNotifications.entrySet()) {
                final NotificationGroup notificationGroup = entry.getValue();
                // Each conversation gets a dynamic type created from its stream key, and the map
                // records it for later cancelling.
                final NotificationEmitter.Type groupNotificationType = NotificationType.createDynamic(notificationGroup.getStreamKey());
                mMessageNotificationGroupsTypes.put(notificationGroup.getStreamKey(), groupNotificationType);
                final ArrayList<NotificationCompat.Action> actionsForGroup = new ArrayList<>();
                // Each group's tap intent opens its own conversation in the detail screen.
                final Intent notificationGroupIntent = getConversationIntent(context, notificationGroup.getStreamKey());
                final ArrayList<String> groupStreamKey = new ArrayList<>();
                groupStreamKey.add(notificationGroup.getStreamKey());
                // Group notifications always get mark-read and reply, whatever the summary type,
                // and both are scoped to this one stream key.
                actionsForGroup.add(NotificationActionFactory.createMarkReadAction(context, groupStreamKey, groupNotificationType));
                actionsForGroup.add(NotificationActionFactory.createReplyAction(context, notificationGroupIntent, notificationGroup.getStreamKey(), groupNotificationType));
                final String avatarUrl;
                if(contact.contactId != null && contact.contactId.source == ContactSource.ADDRESS_BOOK) {
                    avatarUrl = ContactsUtil.getLookupUri(contact.contactId.id);
                } else {
                    avatarUrl = null;
                }
                // The group avatar uses the group's own party and falls back to a default bitmap
                // built from its display name and transport URI. Each group is posted as a
                // non-summary member of the message group.
                mImageLoader.loadNotificationAvatar(notificationGroup.getStreamParty(), false, image -> {
                    final Bitmap groupBitmap = image != null ? image : AvatarDrawable.getDefaultNotificationBitmap(notificationGroup.getStreamParty().displayName, notificationGroup.getStreamParty().getCurrentTransportUri(), mNotificationIconSize);
                    showMessageNotification(accountId, notificationGroupIntent, notificationGroup.getTitle(), notificationGroup.getText(), notificationGroup.getText(), notificationGroup.getStyle(), actionsForGroup, defaults, null, groupNotificationType, groupBitmap, R.drawable.ic_notification_message, false, true, notificationPriority, null, NotificationCompat.CATEGORY_MESSAGE, SoftphoneChannelIntent.Message, NO_COUNT, MESSAGE_GROUP_NAME, false, avatarUrl);
                });
            }
        }

        // With one unread conversation on N and later, its group notification is enough and no
        // summary is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && unreadMessagesInfo.isOnlyOneConversationUnread()) {
            return;
        }

        // The summary text also becomes the inbox style's summary line.
        style.setSummaryText(text);

        final String title2 = title;
        final String text2 = text;
        final Uri ringtone = streamSound;
        int icon = R.drawable.ic_notification_message;
        final int unread_count =  unreadMessagesInfo.getUnreadMessageList().size();

        final String avatarUrl;
        if(contact.contactId != null && contact.contactId.source == ContactSource.ADDRESS_BOOK) {
            avatarUrl = ContactsUtil.getLookupUri(contact.contactId.id);
        } else {
            avatarUrl = null;
        }
        // The summary is posted with the caller's type and flagged as the group summary. Its
        // number is the total unread count, and it carries the stream sound on pre-O releases.
        mImageLoader.loadNotificationAvatar(contact, false, image -> {
            Bitmap bitmap = image != null ? image : AvatarDrawable.getDefaultNotificationBitmap(identifier, contact.getCurrentTransportUri(), mNotificationIconSize);

            showMessageNotification(accountId, intent, title2, text2, text2, style,
                    actions, defaults, ringtone, type, bitmap, icon,
                    false, true, notificationPriority, null, NotificationCompat.CATEGORY_MESSAGE, SoftphoneChannelIntent.Message, unread_count, MESSAGE_GROUP_NAME, true, avatarUrl);
        });
    }

    /**
     * Turns one message's text and attachments into notification lines. With multipleMessages it
     * returns exactly one line joining text and attachment summary, which is empty when both are
     * missing. Otherwise it returns up to two lines, text then attachment, or none. Text of 30 or
     * more characters is cut only when multipleMessages and attachments both hold: a 42-character
     * text with a photo becomes its first 30 characters, a space and an ellipsis.
     */
    private List<String> createNotificationContent(String messageText, List<EventAttachment> attachments, boolean multipleMessages) {
        final boolean containsAttachments = (attachments != null) && !attachments.isEmpty();
        String abbreviatedMessageText;
        String attachmentText = "";
        if (!TextUtils.isEmpty(messageText)) {
            if(multipleMessages && containsAttachments && messageText.length() >= 30) {
                abbreviatedMessageText = String.format("%s \u2026", messageText.substring(0, 30));
            } else {
                abbreviatedMessageText = messageText;
            }
        } else {
            abbreviatedMessageText = "";
        }
        if (containsAttachments) {
            MediaType mediaType = null;
            boolean isMultipleAttachmentsArrived = attachments.size() > 1;
            // A specific label needs every attachment to share one media type, and any mismatch
            // ends the scan with UNKNOWN. Two images give IMAGE, while an image and a video give
            // UNKNOWN.
            for (EventAttachment attachment : attachments) {
                MediaType mediaTypeFromAttachment = MediaType.fromMimeType(attachment.getContentType());
                if (mediaType == null) mediaType = mediaTypeFromAttachment;
                if (mediaTypeFromAttachment != mediaType) {
                    mediaType = MediaType.UNKNOWN;
                    break;
                }
            }

            String icon;
            switch (mediaType) {
                case IMAGE: icon = "\uD83D\uDDBC"; break; // frame with picture
                case VIDEO: icon = "\uD83C\uDF9E"; break; // film frames
                case AUDIO: icon = "\uD83C\uDFB5"; break; // musical note
                case TEXT:  icon = "\uD83D\uDCC4"; break; // page facing up
                case UNKNOWN:
                default: icon = "\uD83D\uDCCE"; break; // paperclip
            }

            // Several attachments render as icon, count and plural label, for example the icon, 3
            // and the photos label. A single attachment renders as icon and a title taken from its
            // filename or a type label.
            attachmentText = isMultipleAttachmentsArrived
                    ? String.format("%s %s %s", icon, attachments.size(), getMultipleAttachmentsTitle(mediaType))
                    : String.format("%s %s", icon, getSingleAttachmentTitle(attachments.get(0).getOriginalFilename(), mediaType));
        }
        List<String> content = new ArrayList<>();
        if(multipleMessages) {
            // Text and attachment part are joined with one space. When the text is empty, only the
            // attachment part is used.
            content.add(!TextUtils.isEmpty(abbreviatedMessageText) ? String.format("%s %s", abbreviatedMessageText, attachmentText) : attachmentText);
        } else {
            if (!abbreviatedMessageText.isEmpty()) {
                content.add(abbreviatedMessageText);
            }
            if(containsAttachments) {
                content.add(attachmentText);
            }
        }
        return content;
    }

    /**
     * Images, video and audio always use a fixed label and ignore the filename. Documents and
     * other files show the filename, or a generic label when it is null.
     */
    private String getSingleAttachmentTitle(String fileName, MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return AndroidUtil.getResources().getString(R.string.qd_photo);
            case VIDEO:
                return AndroidUtil.getResources().getString(R.string.single_attachment_name_placeholder_video);
            case AUDIO:
                return AndroidUtil.getResources().getString(R.string.single_attachment_name_placeholder_audio);
            case TEXT:
                if (fileName == null)
                    return AndroidUtil.getResources().getString(R.string.document);
                return fileName;
            case UNKNOWN:
            default:
                if (fileName == null)
                    return AndroidUtil.getResources().getString(R.string.file);
                return fileName;
        }
    }

    /**
     * Plural label for a group of attachments of one media type. Mixed types arrive as UNKNOWN and
     * map to the generic files label.
     */
    private String getMultipleAttachmentsTitle(MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_photo);
            case VIDEO:
                return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_video);
            case AUDIO:
                return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_audio);
            case TEXT:
                return AndroidUtil.getResources().getString(R.string.documents);
            case UNKNOWN:
            default:
                return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_file);
        }
    }

    @Override
    public void showPushNotification(String message) {
        showPushNotification(message, null);
    }

    /**
     * Every push shares the Push type and the push channel, and its tap opens the home screen with
     * no action set.
     */
    @Override
    public void showPushNotification(String message, NotificationCompat.Style style) {
        showNotification(message, NotificationType.Push, SoftphoneChannelIntent.CallPush, null, style);
    }

    /**
     * An alert that carries a selector must resolve to a registered account, or it is logged and
     * dropped. An alert without a selector continues with a null account id.
     */
    @Override
    public void processPushAlert(PushAlert alert) {
        String accountId = null;
        if (null != alert.getSelector()) {
            accountId = Instance.Registration.getAccountIdForSelector(alert.getSelector());
            if (null == accountId) {
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
                return;
            }
        }
        switch (alert.getType()) {
            // Missed-call pushes are not shown here. The alert data is wrapped as a pushMessage
            // XML element and handed to the library, with the second argument true only when the
            // alert priority is 1.
            case CALL_MISSED: {
                Instance.Notifications.Push.handle(
                        Xml.toXml("pushMessage", alert.getData()),
                        alert.getPriority() == 1
                );
                break;
            }
            case CALL_ANSWERED_ELSEWHERE: {
                // An answered-elsewhere push needs a resolved account with that notice enabled, so
                // an alert without a selector never shows one.
                if (null != accountId && AccountUtil.isNotifyCallAnsweredElsewhereEnabled(accountId)) {
                    showNotification(alert.getMessage(), NotificationType.CallIncomingAnsweredElsewhere,
                            SoftphoneChannelIntent.CallIncoming, "cz.dorvezo.softphone.MISSED_CALL",
                            new NotificationCompat.BigTextStyle().bigText(alert.getMessage()));
                }
                break;
            }
            // Every other alert type becomes a push notification whose expanded view shows the
            // full message.
            default: {
                showPushNotification(alert.getMessage(), new NotificationCompat.BigTextStyle().bigText(alert.getMessage()));
                break;
            }
        }
    }

    /**
     * Builds a minimal notification directly instead of going through buildNotification. It uses
     * the message channel, the given icon and text, no title, and a tap that opens the home
     * screen.
     */
    @Override
    public void showNotification(Context context, NotificationEmitter.Type type, String text, int icon) {
        Intent messageIntent = new Intent(context, HomeActivity.class);
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new NotificationCompat.Builder(context, mChannelManager.getChannelIdFor(SoftphoneChannelIntent.Message))
                .setSmallIcon(icon)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        mEmitter.show(type, notification);
    }


    /**
     * Known contacts are named by display name and unknown ones by transport URI. The notice goes
     * on the incoming channel with the missed-call action.
     */
    private void showCallAnsweredElseWhereNotification(CallEvent event) {
        if (AccountUtil.isNotifyCallAnsweredElsewhereEnabled(null)) {
            StreamParty partner = event.getRemoteUser().toStreamParty();
            String party = partner.contactId != null ? partner.displayName : partner.getCurrentTransportUri();
            String text = AndroidUtil.getResources().getString(R.string.incoming_call_answered_elsewhere, party);
            showNotification(text, NotificationType.CallIncomingAnsweredElsewhere,
                    SoftphoneChannelIntent.CallIncoming, "cz.dorvezo.softphone.MISSED_CALL",
                    new NotificationCompat.BigTextStyle().bigText(text));
        }
    }

    private void showNotification(String text, NotificationEmitter.Type type, ChannelIntent channelIntent, String action, NotificationCompat.Style style) {
        Intent intent = getIntent(AndroidUtil.getContext(), HomeActivity.class, action);
        showNotification(intent, text, style, type, channelIntent);
    }

    /**
     * Shared path for simple text notifications. It uses the app name as title, the app icon as
     * small and large icon, default priority and no actions, and the text doubles as the ticker.
     */
    private void showNotification(Intent intent, String text, NotificationCompat.Style style, NotificationEmitter.Type type, ChannelIntent channelIntent) {
        int icon = R.drawable.icon_notification;
        Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);

        final String title = AndroidUtil.getResources().getString(R.string.app_name);
        showNotification(intent, title, text, text, style, null, NO_COUNT, null, type, bitmap, icon, false, false, NotificationCompat.PRIORITY_DEFAULT, null, null, channelIntent, NO_COUNT, null);
    }

    /**
     * A missing record or zero new messages cancels the voicemail notification. Otherwise the text
     * names the account title with new and old counts, and the new count becomes the number: 3 new
     * and 10 old give number 3.
     */
    @Override
    public void updateVoicemailNotification(AccountXml account, Voicemail.Record record) {
        if (record == null || record.newMessages == 0) {
            cancelNotification(NotificationType.Voicemail);
            return;
        }
        Intent intent = getIntent(AndroidUtil.getContext(), HomeActivity.class, null);
        String text = AndroidUtil.getResources().getString(R.string.voice_mail_notification, account.getString("title"), record.newMessages, record.oldMessages);
        String title = AndroidUtil.getResources().getString(R.string.app_name);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        int icon = R.drawable.ic_voicemail_black_36dp;
        showNotification(intent, title, text, text, style, null, 0, null, NotificationType.Voicemail, null, icon, false, true, NotificationCompat.PRIORITY_DEFAULT, null, null, SoftphoneChannelIntent.VoiceMail, record.newMessages, null);
    }

    /**
     * Posts a high-priority notice on the in-progress call channel. DUMMY_SOUND as the custom
     * sound makes buildNotification clear vibration, and the defaults are already 0.
     */
    @Override
    public void showCallOnHoldNotification() {
        Intent intent = getIntent(AndroidUtil.getContext(), CallActivity.class, Intent.ACTION_MAIN);
        int icon = R.drawable.ic_notification_call;
        Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
        final String message = AndroidUtil.getResources().getString(R.string.on_hold_automatically);
        final String title = AndroidUtil.getResources().getString(R.string.app_name);
        showNotification(intent, title, message, message, null, null, 0, DUMMY_SOUND, NotificationType.CallPutOnHold, bitmap, icon, false, false, NotificationCompat.PRIORITY_HIGH, null, null, SoftphoneChannelIntent.CallInProgress, NO_COUNT, null);
    }

    /**
     * Applies the account's message preview mode before posting. In none mode the notification is
     * forced to the MessageGeneral type and loses its title and avatar. It then, like sender mode,
     * gets a generic text and style and keeps only the mark-read action plus a view action,
     * created from the intent if absent, so reply is dropped. Any other mode posts unchanged.
     */
    private void showMessageNotification(final String accountId, Intent intent,
                                         String title, String text, String ticker, NotificationCompat.Style style,
                                         ArrayList<NotificationCompat.Action> actions,
                                         @Defaults int defaults, Uri sound, NotificationEmitter.Type type, Bitmap bitmap,
                                         int icon, boolean ongoing, boolean autoCancel, int priority, PendingIntent fullScreenPendingIntent, String category, ChannelIntent channelIntent, int count, String groupName, boolean isGroupSummary, String contactUri) {
        //in "none" preview mode the sender is hidden as well,
        //in "none" and "sender" modes the message content is replaced by a generic message
        String previewMode = AccountUtil.getMessagePreviewMode(accountId);
        switch (previewMode) {
            case "none": {
                type = NotificationType.MessageGeneral; // in none preview mode there cant be multiple notifications
                title = null;
                bitmap = null;
            }
            // falls through
            case "sender": {
                text = AndroidUtil.getResources().getString(R.string.messages_received);

                style = new NotificationCompat.InboxStyle()
                        .addLine(AndroidUtil.getResources().getString(R.string.messages_received));

                if (actions != null) {
                    NotificationCompat.Action storedMarkReadAction = null;
                    NotificationCompat.Action storedMessageViewAction = null;
                    for (NotificationCompat.Action action : actions) {
                        // Actions are recognised by the action_type string in their extras.
                        // Actions without it are discarded.
                        String actionKey = action.getExtras().getString("action_type");
                        if (actionKey == null)
                            continue;
                        switch (actionKey) {
                            case "mark_read":
                                storedMarkReadAction = action;
                                break;
                            case "view":
                                storedMessageViewAction = action;
                                break;
                        }
                    }
                    // The caller's list is cleared and refilled in place, so the caller's list
                    // also holds the reduced action set afterwards.
                    actions.clear();
					if(storedMarkReadAction != null) {
						actions.add(storedMarkReadAction);
					}
                    if (storedMessageViewAction == null) {
                        storedMessageViewAction = NotificationActionFactory.createMessageViewAction(intent);
                    }
                    actions.add(storedMessageViewAction);
                }
                break;
            }
        }
        showNotification(intent, title, text, ticker, style, actions, defaults, sound,
                type, bitmap, icon, ongoing, autoCancel, priority, fullScreenPendingIntent, category, channelIntent, count, groupName, isGroupSummary, contactUri);
    }

    /**
     * Cancels one conversation's notification if its stream key is tracked. When the last tracked
     * conversation goes, the general and auto-hide summaries are cancelled too. An untracked key
     * does nothing.
     */
    @Override
    public void cancelMessageNotification(String streamKey) {
        NotificationEmitter.Type type = mMessageNotificationGroupsTypes.get(streamKey);
        if (type != null) {
            mMessageNotificationGroupsTypes.remove(streamKey);
            cancelNotification(type);
            if(mMessageNotificationGroupsTypes.isEmpty()) {
                cancelNotification(NotificationType.MessageGeneral);
                cancelNotification(NotificationType.MessageAutoHide);
            }
        }
    }

    /**
     * Hides each tracked conversation and both summary types. The tracking map itself is left
     * unchanged.
     */
    @Override
    public void cancelAllMessageNotifications() {
        for (NotificationEmitter.Type type: mMessageNotificationGroupsTypes.values()) {
            cancelNotification(type);
        }
        cancelNotification(NotificationType.MessageGeneral);
        cancelNotification(NotificationType.MessageAutoHide);
    }

    /**
     * Stopping the service hides only the in-progress call notification. All other notifications
     * stay.
     */
    @Override
    public void onServiceStopped() {
        cancelRunningNotifications();
    }

    private void cancelRunningNotifications() {
        mEmitter.hide(NotificationType.CallInProgress);
    }

    /**
     * Both variants use the same message action, so they differ only in the target activity.
     */
    private Intent getConversationIntent(Context context, boolean isOnlyOneConversation) {
        if (isOnlyOneConversation) {
            return getIntent(context, MessageDetailActivity.class, "cz.dorvezo.softphone.MESSAGE");
        }
        return getIntent(context, HomeActivity.class, "cz.dorvezo.softphone.MESSAGE");
    }

    /**
     * Appending the stream key makes intents for different conversations unequal under
     * Intent.filterEquals, which ignores extras. Without it, request code 0 with
     * FLAG_UPDATE_CURRENT would make all groups share one PendingIntent updated with the last
     * stream key.
     */
    private Intent getConversationIntent(Context context, String streamKey) {
        Intent notificationGroupIntent = getIntent(context, MessageDetailActivity.class, "cz.dorvezo.softphone.MESSAGE" + streamKey);
        notificationGroupIntent.putExtra("streamKey", streamKey);
        return notificationGroupIntent;
    }

    /**
     * Returns the caller's address, with the app name appended after a bullet below API 24.
     */
    private String getCallNotificationTitle(CallEvent event) {
        String title = MessageUtil.getEventAddress(event);
        if (Build.VERSION.SDK_INT < 24) {
            title = AndroidUtil.getResources().getString(R.string.notification_bullet, title, AndroidUtil.getResources().getString(R.string.app_name));
        }
        return title;
    }


    /**
     * Builds the status notification and returns it without posting it. It uses the channel kept
     * as persistent in onServiceStarted and opens the launcher alias on tap. With hasExit it adds
     * an exit action that broadcasts the exit request to NotificationBroadcastReceiver.
     */
    @Override
    public Notification createStatusNotification(
            Context context,
            String message,
            int icon,
            int priority,
            boolean hasExit) {

        Intent mainIntent = new Intent()
                .setComponent(new ComponentName(context, "cz.dorvezo.softphone.LauncherAlias"))
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SDKForegroundServiceRepository");
        builder.setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setTicker(message);
        // Below API 24 the message goes in the text under an app-name title. From 24 on, the
        // message is the title itself.
        if (Build.VERSION.SDK_INT < 24) {
            builder.setContentText(message);
            builder.setContentTitle(AndroidUtil.getResources().getString(R.string.app_name));
        } else {
            builder.setContentTitle(message);
        }
        builder.setSmallIcon(icon);
        Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
        builder.setLargeIcon(bitmap);

        builder.setPriority(priority);
        if (hasExit) {
            Intent exit = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context, NotificationBroadcastReceiver.class);
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_exit, AndroidUtil.getResources().getString(R.string.exit), PendingIntent.getBroadcast(context, 0, exit, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        }

        return builder.build();
    }

    /**
     * Groups meeting-chat messages by sender account id in first-seen order. Each message adds one
     * line to its sender's style and one to the combined style. The list must not be empty: with
     * no senders, the single-sender branch reads element 0.
     */
    @Override
    public void showChimeChatMessageNotification(List<ChimeChatMessage> messageList, String senderName, NotificationEmitter.Type type) {
        Context context = AndroidUtil.getContext();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        Intent intent = getIntent(context, MeetingActivity.class, "cz.dorvezo.softphone.CHIME_MESSAGE");
        LinkedHashMap<String, NotificationGroup> groupNotifications = new LinkedHashMap<>();
        for (ChimeChatMessage message: messageList) {
            String senderUid = message.getSenderAccountId();
            String senderDisplayName = message.getDisplayName();
            String messageText = MessageUtil.getAbbreviatedMessage(senderDisplayName, message.getContent());
            NotificationCompat.InboxStyle messageStyle;
            if (!groupNotifications.containsKey(senderUid)) {
                messageStyle = new NotificationCompat.InboxStyle();
                groupNotifications.put(senderUid, new NotificationGroup(messageStyle, senderDisplayName, messageText, senderUid, null));
            } else {
                NotificationGroup notificationGroup = groupNotifications.get(senderUid);
                notificationGroup.incrementCount();
                messageStyle = notificationGroup.getStyle();
            }
            messageStyle.addLine(messageText);
            style.addLine(messageText);
        }



        int unreadCount = messageList.size();
        String title;
        String text;
        // With several senders, the title is the caller's senderName and the text counts messages
        // and senders. With one sender, the title is that sender's name, or the app name on API 23
        // and below, and the text is an unread count.
        if (groupNotifications.size() > 1) {
            title = senderName;
            text = AndroidUtil.getResources().getString(R.string.chime_meeting_msg_conversation, unreadCount, groupNotifications.size());
        } else {
            String senderName2 = messageList.get(0).getDisplayName();
            if (Build.VERSION.SDK_INT <= 23) {
                title = AndroidUtil.getResources().getString(R.string.app_name);
            } else {
                title = senderName2;
            }
            text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, unreadCount, unreadCount);
        }

        // On N and later each sender gets its own notification in the meeting-chat group. It has
        // no actions, a default avatar drawn from the sender's name and key, and its type is
        // recorded for cancelling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mChimeMessageNotificationGroupsTypes.clear();
            for (Map.Entry<String, NotificationGroup> entry : groupNotifications.entrySet()) {
                final NotificationGroup notificationGroup = entry.getValue();
                final NotificationEmitter.Type groupNotificationType = NotificationType.createDynamic(notificationGroup.getStreamKey());
                mChimeMessageNotificationGroupsTypes.put(notificationGroup.getStreamKey(), groupNotificationType);
                final ArrayList<NotificationCompat.Action> actionsForGroup = new ArrayList<>();
                final Bitmap bitmap = AvatarDrawable.getDefaultNotificationBitmap(notificationGroup.getTitle(), notificationGroup.getStreamKey(), mNotificationIconSize);
                showNotification(intent, notificationGroup.getTitle(), notificationGroup.getText(), notificationGroup.getText(), notificationGroup.getStyle(), actionsForGroup, Notification.DEFAULT_ALL, null, groupNotificationType, bitmap, R.drawable.ic_notification_message, false, true, NotificationCompat.PRIORITY_DEFAULT, null, NotificationCompat.CATEGORY_MESSAGE, ChimeChannelIntent.Message, NO_COUNT, ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), false, null);
            }
        }

        // The summary is posted before N, or when more than one sender is present. On N and later
        // a single sender has only its own notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || groupNotifications.size() > 1) {
            style.setSummaryText(text);

            showNotification(intent, title, text, text, style, null, NO_COUNT, null, type, null, R.drawable.ic_notification_message, false, true, NotificationCompat.PRIORITY_DEFAULT, null, NotificationCompat.CATEGORY_MESSAGE, ChimeChannelIntent.Message, messageList.size(), ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), true, null);
        }
    }

    /**
     * Hides each tracked per-sender notification and the Chime type.
     */
    @Override
    public void cancelAllChimeMessageNotifications() {
        for (NotificationEmitter.Type type: mChimeMessageNotificationGroupsTypes.values()) {
            cancelNotification(type);
        }
        cancelNotification(NotificationType.Chime);
    }

	/**
	 * Overload for notifications outside any group. It passes a null group name and a null summary
	 * flag, so buildNotification sets neither.
	 */
	private void showNotification(Intent intent, String title, String text, String ticker, NotificationCompat.Style style, ArrayList<NotificationCompat.Action> actions, int defaults, Uri sound, NotificationEmitter.Type type, Bitmap bitmap, int icon, boolean ongoing, boolean autoCancel, int priority, PendingIntent fullScreenPendingIntent, String category, ChannelIntent channelIntent, int count, String contactUri) {
		this.showNotification(intent, title, text, ticker, style, actions, defaults, sound, type, bitmap, icon, ongoing, autoCancel, priority, fullScreenPendingIntent, category, channelIntent, count, null, null, contactUri);
	}

	/**
	 * Builds the notification and hands it to the emitter under the given type.
	 */
	private void showNotification(Intent intent, String title, String text, String ticker, NotificationCompat.Style style, ArrayList<NotificationCompat.Action> actions, int defaults, Uri sound, NotificationEmitter.Type type, Bitmap bitmap, int icon, boolean ongoing, boolean autoCancel, int priority, PendingIntent fullScreenPendingIntent, String category, ChannelIntent channelIntent, int count, String groupName, Boolean isGroupSummary, String contactUri) {
        Notification notification = buildNotification(intent, title, text, ticker, style, actions, defaults, sound, bitmap, icon, ongoing, autoCancel, priority, fullScreenPendingIntent, category, channelIntent, count, groupName, isGroupSummary, contactUri).build();
        mEmitter.show(type, notification);
    }

    /**
     * Assembles a builder on the channel mapped from channelIntent. Each optional input is applied
     * only when present, so null or sentinel values leave the platform defaults in place.
     */
    private NotificationCompat.Builder buildNotification(Intent intent, String title, String text, String ticker, NotificationCompat.Style style, ArrayList<NotificationCompat.Action> actions, int defaults, Uri sound, Bitmap bitmap, int icon, boolean ongoing, boolean autoCancel, int priority, PendingIntent fullScreenPendingIntent, String category, ChannelIntent channelIntent, int count, String groupName, Boolean isGroupSummary, String contactUri) {
        Context context = AndroidUtil.getContext();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, mChannelManager.getChannelIdFor(channelIntent))
                .setSmallIcon(icon)
                .setPriority(priority);
        if (null != intent) {
            // A helper chooses the content PendingIntent's mutability from the actions list. With
            // request code 0 and FLAG_UPDATE_CURRENT, an equal intent reuses one PendingIntent and
            // updates its extras.
            int mutabilityFlag = PendingIntentNotificationCompat.getMutabilityFlag(actions);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutabilityFlag);
            mBuilder.setContentIntent(pIntent);
        }
        if (null != ticker) {
            mBuilder.setTicker(ticker);
        }
        if (null != bitmap) {
            mBuilder.setLargeIcon(bitmap);
        }
        if (null != title) {
            mBuilder.setContentTitle(title);
        }
        if(null != contactUri) {
            mBuilder.addPerson(contactUri);
        }

        if (null != text) {
            mBuilder.setContentText(text);
        }

        if (null != style) {
            mBuilder.setStyle(style);
        }
        if (null != category) {
            mBuilder.setCategory(category);
        }
        if (NO_COUNT != count) {
            mBuilder.setNumber(count);
        }
        if (null != fullScreenPendingIntent) {
            mBuilder.setFullScreenIntent(fullScreenPendingIntent, true);
        }
        if (autoCancel) {
            mBuilder.setAutoCancel(true);
        }

        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                mBuilder.addAction(action);
            }
        }

	    if(groupName != null) {
			mBuilder.setGroup(groupName);
	    }

	    if(isGroupSummary != null) {
			mBuilder.setGroupSummary(isGroupSummary);
	    }

        if (ongoing) {
            mBuilder.setOngoing(true);
        }
        // A custom sound replaces the default one. For example, DEFAULT_ALL, with every bit set,
        // becomes every bit except DEFAULT_SOUND, so vibration and lights stay requested, while
        // setVibrate(null) clears any explicit pattern.
        if (sound != null) {
            mBuilder.setSound(sound);

            //Mask out DEFAULT_SOUND when we have custom sound
            defaults = (defaults & (~Notification.DEFAULT_SOUND));
            mBuilder.setVibrate(null);
        }

        // setDefaults runs last, so the masked value is the one stored.
        mBuilder.setDefaults(defaults);
        return mBuilder;
    }

    /**
     * NEW_TASK is always added because these intents start activities from outside an activity
     * context. A null or empty action leaves the intent without one.
     */
    private Intent getIntent(Context context, Class<? extends Activity> activityClass, String action) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        return intent;
    }

	@Override
	public void cancelNotification(NotificationEmitter.Type type) {
		mEmitter.hide(type);
	}

	@Override
	public void cancelAllNotifications() {
        mEmitter.hideAll();
    }

    /**
     * Channel settings exist only from API 26. From 26 on, the message channel is rebuilt from the
     * default account's current text tone.
     */
    @Override
    public void updateNotificationAttributes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        mChannelManager.edit(e -> e.updateChannel(SoftphoneChannelIntent.Message, getMessageChannelInfo()));
    }

    /**
     * A null or "default" tone picks the system default notification sound, and "silent" picks the
     * silent message channel. Any other value is parsed as a sound URI.
     */
    private ChannelInfo getMessageChannelInfo() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        RingtoneItem ringtone = RingtoneHandler.getInstance().getCurrentTextTone(defaultAccountId);
        if (ringtone == null || ringtone.getResource().equals("default"))
            return SoftphoneChannelFactory.message(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else if (ringtone.getResource().equals("silent"))
            return SoftphoneChannelFactory.silentMessage();

        return SoftphoneChannelFactory.message(Uri.parse(ringtone.getResource().toString()));
    }

    /**
     * Registers all app channels in one edit: the message channel without a sound, plus the info,
     * call, voicemail and meeting-chat channels.
     */
    private void registerNotificationChannels() {

        mChannelManager.edit(e -> {
            e.updateChannel(SoftphoneChannelIntent.Message, SoftphoneChannelFactory.message(null));
            e.updateChannel(SoftphoneChannelIntent.Info, SoftphoneChannelFactory.info());
            e.updateChannel(SoftphoneChannelIntent.CallIncoming, SoftphoneChannelFactory.callIncoming());
            e.updateChannel(SoftphoneChannelIntent.CallInProgress, SoftphoneChannelFactory.callInProgress());
            e.updateChannel(SoftphoneChannelIntent.CallMissed, SoftphoneChannelFactory.callMissed());
            e.updateChannel(SoftphoneChannelIntent.CallPush, SoftphoneChannelFactory.callPush());
            e.updateChannel(SoftphoneChannelIntent.VoiceMail, SoftphoneChannelFactory.voiceMail());
            e.updateChannel(ChimeChannelIntent.Message, ChimeChannelFactory.chimeMessage());
        });
    }

    /**
     * Created in onServiceCreated. It maps channel intents to channel ids and edits channel
     * settings for every posting path.
     */
    private ChannelManager mChannelManager;
}
