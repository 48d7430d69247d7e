// Stand-in for the libsoftphone engine's Java API: events fetched from the history.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * The events of the requested page, newest first, and how many events matched the query in all.
 */
public final class EventFetchResult {
    public final Event[] events;
    public final int totalCount;

    public EventFetchResult(@NonNull Event[] events, int totalCount) {
        this.events = events;
        this.totalCount = totalCount;
    }
}
