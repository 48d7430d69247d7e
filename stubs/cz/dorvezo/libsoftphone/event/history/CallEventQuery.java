// Stand-in for the libsoftphone engine's Java API: which calls of the history to fetch or remove.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * An event query for calls; a field left null (0 for the mask) does not filter.
 */
public class CallEventQuery extends EventQuery {
    /** Only the calls with one of these results (bits of {@link CallEvent.Result}). */
    public int resultMask;
    /** Only the calls with (true) or without (false) a recording. */
    public Boolean withRecording;
    /** Only the calls with (true) or without (false) a protected recording. */
    public Boolean withRecordingProtected;

    public CallEventQuery() {
        eventType = CallEvent.class;
    }
}
