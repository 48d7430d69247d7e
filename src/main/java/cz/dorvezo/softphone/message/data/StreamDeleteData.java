package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * A request to delete a whole conversation on the server.
 */
public class StreamDeleteData {
    private final EventStream mStream;
    private final boolean mForMeOnly;

    public StreamDeleteData(EventStream stream, boolean forMeOnly) {
        mStream = stream;
        mForMeOnly = forMeOnly;
    }

    public EventStream getStream() {
        return mStream;
    }

    public boolean isForMeOnly() {
        return mForMeOnly;
    }
}
