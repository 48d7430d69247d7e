// Stand-in for the libsoftphone engine's Java API: streams fetched from the history.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * The streams that matched the query, the most recently active first.
 */
public final class StreamFetchResult {
    public final EventStream[] streams;

    public StreamFetchResult(@NonNull EventStream[] streams) {
        this.streams = streams;
    }
}
