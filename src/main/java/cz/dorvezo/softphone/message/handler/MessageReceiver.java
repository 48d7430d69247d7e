/*
 * Turns incoming message events into notifications and clears them once their streams are read.
 * Events from the observed list go through a timeout filter, which calls back processNotification.
 * That method drops events read elsewhere, events for the stream open in a resumed detail screen,
 * and events whose account has do-not-disturb active. When streams change, their keys are fetched
 * and notifications are cancelled for streams that have no unread events and hold incoming
 * messages. The mark-read methods set a stream's last-seen time and save it only when it has
 * unread events.
 */
package cz.dorvezo.softphone.message.handler;

import android.os.Build;

import androidx.lifecycle.Observer;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.NotifyTimeOutFilter;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * MessageReceiver shows notifications for incoming messages
 * and marks message streams as read.
 */
class MessageReceiver implements Observer<List<? extends MessageEvent>> {
    private static final Log LOG = new Log(MessageReceiver.class);
    /**
     * Events reach processNotification only through doNotification. The cast holds because
     * onChanged feeds this filter only MessageEvent instances.
     */
    private final NotifyTimeOutFilter mNotifyTimeOutFilter = new NotifyTimeOutFilter(new int[]{700, 10000, 30000}, 2) {
        @Override
        public void doNotification(Event event) {
            processNotification((MessageEvent) event);
        }
    };


    /**
     * Find message notifications to update
     * by streams that have just changed locally.
     * @param event with event change
     */
    void onEventsChanged(ChangedStreams event) {
        updateMessageNotifications(Arrays.asList(event.streamKeys));
    }

    /**
     * Process the newcomer message events.
     * @param messageEvents to process.
     */
    @Override
    public void onChanged(List<? extends MessageEvent> messageEvents) {
        // Each event goes to the filter rather than straight to processNotification, so the filter
        // decides whether and when the notification runs.
        messageEvents.stream().forEach(mNotifyTimeOutFilter::onIncomingNotification);
    }

    void processNotification(MessageEvent messageEvent) {
        // The transient flag is treated as false when it is absent, so only an explicit flag
        // suppresses the notification.
        boolean readElsewhere = Types.toBool(messageEvent.transients.get("readElsewhere"), false);
        if (readElsewhere)
            return; //avoid showing messages that have been already read at another place.

        // No notification is shown if the user is already viewing this event's stream in a resumed
        // detail screen. A paused or missing screen, or one without a stream, does not suppress
        // it.
        final MessageDetailActivity detailActivity = Activity.getLast(MessageDetailActivity.class);
        if (detailActivity != null && detailActivity.isActivityResumed()) {
            if (detailActivity.getEventStream() != null) {
                if (detailActivity.getEventStream().key.equals(messageEvent.getStream().key)) {
                    return;
                }
            }
        }

        final UnreadMessagesInfo unreadMessagesInfo = MessageUtil.getUnreadMessagesCount(messageEvent.getStreamKey());
        // Both conditions must hold: the stream must still have unread messages and the event's
        // account must not be in do-not-disturb.
        if (!unreadMessagesInfo.getUnreadMessageList().isEmpty() && (!Instance.Registration.isDndActive(messageEvent.getAccountId()))) {
            Application.getService(SoftphoneNotificationHandler.class).showNotificationForMessageEvent(
                    messageEvent, unreadMessagesInfo, NotificationType.MessageGeneral
            );
        }
    }

    private List<EventStream> getEventStreams(List<String> streamKeys) {
        // Copying first keeps the caller's list untouched. It also lets removeAll work on
        // fixed-size lists such as the one onEventsChanged builds with Arrays.asList, which would
        // otherwise throw UnsupportedOperationException.
        streamKeys = new ArrayList<>(streamKeys);
        streamKeys.removeAll(Collections.singleton(null));

        StreamQuery streamQuery = new StreamQuery();
        streamQuery.withStreamKeys = streamKeys.toArray(new String[0]);
        StreamFetchResult streamFetchResult = Instance.Events.fetch(streamQuery);
        // Returns null rather than an empty list when nothing matches, and every caller checks for
        // null.
        return streamFetchResult.streams.length > 0 ? Arrays.asList(streamFetchResult.streams) : null;
    }

    private boolean isIncomingMessageStream(String streamKey) {
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.directionMask = 1;
        EventPaging paging = new EventPaging();
        // The limit takes the mask's value, which is 1. That is enough because the caller only
        // checks whether totalCount is positive.
        paging.limit = query.directionMask;
        query.streamKey = streamKey;
        return Instance.Events.fetch(query, paging).totalCount > 0;
    }

    private void updateMessageNotifications(List<String> streamKeys) {
        if (streamKeys.isEmpty()) {
            return;
        }

        List<EventStream> eventStreams = getEventStreams(streamKeys);
        if (eventStreams == null) {
            return;
        }

        // On API 24 and later each stream's notification is cancelled on its own. On older
        // versions the first qualifying stream cancels all message notifications and the loop
        // stops, since nothing is left to cancel.
        final boolean androidNMNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        SoftphoneNotificationHandler notificationHandler = Application.getService(SoftphoneNotificationHandler.class);
        for (EventStream stream : eventStreams) {
            // A stream qualifies only when it is fully read and has at least one incoming message
            // event.
            if (stream.getUnreadCount() == 0 && isIncomingMessageStream(stream.key)) {
                if (androidNMNotifications) {
                    notificationHandler.cancelMessageNotification(stream.key);
                } else {
                    notificationHandler.cancelAllMessageNotifications();
                    break;
                }
            }
        }
    }

    void clearMessageNotifications() {
        Application.getService(SoftphoneNotificationHandler.class).cancelAllMessageNotifications();
    }

    /**
     * Marks all message events read in message stream to timestamp provided
     * @param streamKey stream key where to perform marking
     * @param stamp timestamp on which mark has to be performed, or null for now
     */
    void markMessagesRead(String streamKey, Timestamp stamp) {
        EventStream stream = EventStream.load(streamKey);
        // An unknown stream key is ignored without error.
        if (stream == null) {
            return;
        }

        // Streams with no unread events are not changed or saved again.
        if (stream.getUnreadCount() > 0) {
            // With a stamp, only events up to that time count as seen. With null, everything up to
            // now counts as seen.
            if (stamp != null)
                stream.setLastSeenTimestamp(stamp);
            else
                stream.setLastSeenNow();
            stream.save();
        }
    }

    /**
     * Marks the given streams with unread events as seen now
     * @param streamKeys stream keys where to perform marking
     */
    void markMessagesRead(List<String> streamKeys) {
        // Null keys are dropped inside getEventStreams, and an empty fetch returns early.
        List<EventStream> eventStreams = getEventStreams(streamKeys);
        if (eventStreams == null) {
            return;
        }

        for (EventStream stream : eventStreams) {
            if (stream.getUnreadCount() > 0) {
                stream.setLastSeenNow();
                stream.save();
            }
        }
    }

    /**
     * Loads all message non-call history streams and marks last seen timestamp to now
     */
    public void markAllMessagesRead() {
        StreamQuery query = new StreamQuery();
        // Every stream except the legacy call-history stream is fetched, so call history keeps its
        // unread state.
        query.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        StreamFetchResult streamFetchResult = Instance.Events.fetch(query);
        EventStream[] eventStreams = streamFetchResult.streams;
        for (EventStream stream : eventStreams) {
            if (stream.getUnreadCount() > 0) {
                stream.setLastSeenNow();
                stream.save();
            }
        }
    }
}
