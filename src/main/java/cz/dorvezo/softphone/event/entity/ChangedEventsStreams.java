package cz.dorvezo.softphone.event.entity;

import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;

/**
 * The events and the streams changed by one change of the history.
 */
public class ChangedEventsStreams {
    private final ChangedEvents mEvents;
    private final ChangedStreams mStreams;

    public ChangedEventsStreams(ChangedEvents events, ChangedStreams streams) {
        mEvents = events;
        mStreams = streams;
    }

    public ChangedEvents getEvents() {
        return mEvents;
    }

    public ChangedStreams getStreams() {
        return mStreams;
    }
}
