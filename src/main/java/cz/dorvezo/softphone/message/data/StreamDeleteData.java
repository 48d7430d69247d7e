package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * A request to delete a whole conversation on the server.
 */
public class StreamDeleteData {
    private final EventStream mStream;
    private final boolean mForMeOnly;

    /**
     * @param forMeOnly true to delete it only for this user, false for all participants
     */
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
