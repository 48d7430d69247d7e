/*
 * Groups message events by stream key in insertion-ordered sets, so each event is held once, in
 * the order it was added. A stream's entry is created on its first add and dropped when its last
 * event is removed, which keeps hasEvents in step with the map.
 */
package cz.dorvezo.softphone.message.handler;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * The messages being processed (sent, saved as drafts or deleted), by the key of their stream.
 */
public class ProcessingInfo {
    private final Map<String, Set<MessageEvent>> mEvents = new HashMap<>();

    public boolean hasEvents(String streamKey) {
        Set<MessageEvent> events = mEvents.get(streamKey);
        return events != null && !events.isEmpty();
    }

    public Set<MessageEvent> getEvents(String streamKey) {
        Set<MessageEvent> events = mEvents.get(streamKey);
        // A copy is returned, so callers can iterate it while events are added or removed here. An
        // unknown stream gives an empty set.
        return events != null ? new LinkedHashSet<>(events) : new LinkedHashSet<>();
    }

    public void addEvent(MessageEvent event) {
        mEvents.computeIfAbsent(event.getStreamKey(), key -> new LinkedHashSet<>()).add(event);
    }

    public void addEvents(Collection<MessageEvent> events) {
        for (MessageEvent event : events) {
            addEvent(event);
        }
    }

    public void removeEvent(String streamKey, MessageEvent event) {
        Set<MessageEvent> events = mEvents.get(streamKey);
        if (events == null) {
            return;
        }
        events.remove(event);
        if (events.isEmpty()) {
            mEvents.remove(streamKey);
        }
    }

    public void removeEvents(String streamKey) {
        mEvents.remove(streamKey);
    }

    /**
     * Each event is removed under its own stream key, so one call may empty and drop several
     * streams.
     */
    public void removeEvents(Collection<MessageEvent> events) {
        for (MessageEvent event : events) {
            removeEvent(event.getStreamKey(), event);
        }
    }
}
