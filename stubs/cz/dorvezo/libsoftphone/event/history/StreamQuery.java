// Stand-in for the libsoftphone engine's Java API: which streams of the history to fetch.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * The filter of a stream query; a field left null does not filter.
 */
public class StreamQuery {
    private static final String LEGACY_CALL_HISTORY_STREAM_KEY = "legacy:callHistory";

    /** Only the streams with these keys. */
    public String[] withStreamKeys;
    /** Not the streams with these keys. */
    public String[] withoutStreamKeys;

    @NonNull
    public static String legacyCallHistoryStreamKey() {
        return LEGACY_CALL_HISTORY_STREAM_KEY;
    }
}
