/*
 * Holds a snapshot list of one stream's message events, replaced in whole on each load and read by
 * the conversation list through the ConversationListModel getters. reloadEvents and refreshStream
 * always reload, while onEventsChanged first checks whether a change touches this conversation.
 * After tearDown the callback is dropped: loads can still run, but no one is told.
 */
package cz.dorvezo.softphone.message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;

/**
 * The messages of one conversation, oldest first, for the conversation screen. Tells its listener after each
 * change: true when the whole conversation was (re)loaded, false when only some messages changed.
 */
public class MessageModel implements MessageDetailMvx.ConversationListModel {
    private EventStream mStream;
    private Consumer<Boolean> mOnUpdate;
    private List<MessageEvent> mEvents = new ArrayList<>();

    public MessageModel(EventStream stream, Consumer<Boolean> onUpdate) {
        mStream = stream;
        mOnUpdate = onUpdate;
    }

    public void reloadEvents() {
        load();
        notifyUpdate(true);
    }

    public void onEventsChanged(ChangedEvents changedEvents) {
        // A change flagged as many is taken to concern this conversation, so the per-event check
        // is skipped.
        boolean concerned = changedEvents.many;
        if (!concerned && changedEvents.eventIds != null) {
            for (long eventId : changedEvents.eventIds) {
                Event event = Instance.Events.load(eventId);
                // An event counts if it cannot be loaded, belongs to this stream, or is already in
                // the list; one such event is enough to reload.
                if (event == null || mStream.key.equals(event.getStreamKey()) || contains(eventId)) {
                    concerned = true;
                    break;
                }
            }
        }
        if (concerned) {
            load();
            notifyUpdate(false);
        }
    }

    public void refreshStream(EventStream stream) {
        mStream = stream;
        // Reloads from the new stream's key and reports a full reload.
        reloadEvents();
    }

    public void tearDown() {
        mOnUpdate = null;
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public int getUnreadCount() {
        // Loads the stream again by key instead of using the held object; if it cannot be loaded,
        // the count is 0.
        EventStream stream = EventStream.load(mStream.key);
        return stream != null ? stream.getUnreadCount() : 0;
    }

    @Override
    public MessageEvent getItem(int position) {
        // Position 0 is the oldest message; a position outside the list throws
        // IndexOutOfBoundsException.
        return mEvents.get(position);
    }

    @Override
    public MessageEvent getLastOutgoingItem() {
        // Scans from the newest end, so the first match is the latest message with direction 2;
        // returns null when there is none.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (mEvents.get(i).getDirection() == 2) {
                return mEvents.get(i);
            }
        }
        return null;
    }

    private boolean contains(long eventId) {
        for (MessageEvent event : mEvents) {
            if (event.getEventId() == eventId) return true;
        }
        return false;
    }

    private void load() {
        EventQuery query = new EventQuery();
        query.streamKey = mStream.key;
        query.eventType = MessageEvent.class;
        EventFetchResult result = Instance.Events.fetch(query);
        // Fetched newest first
        List<MessageEvent> events = new ArrayList<>(result.events.length);
        // Walking the array backwards reverses it; e.g. fetched [c, b, a] becomes [a, b, c].
        for (int i = result.events.length - 1; i >= 0; i--) {
            events.add((MessageEvent) result.events[i]);
        }
        // The list is swapped in whole, so the getters never see a half-filled list.
        mEvents = events;
    }

    private void notifyUpdate(boolean reloaded) {
        // Null after tearDown, when updates are dropped.
        if (mOnUpdate != null) {
            mOnUpdate.accept(reloaded);
        }
    }
}
