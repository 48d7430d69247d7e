/*
 * Immutable row data for the call history list. The short constructor describes a single call. The
 * full one also carries a label, the number of calls grouped into the row and whether a recording
 * exists. Nothing is checked, so a null name, number or timestamp is passed on to whoever reads
 * it.
 */
package cz.dorvezo.softphone.history.data;

import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * What a row of the call history shows: the other party, the time of the last call, its direction
 * (1 incoming, 2 outgoing) and result, and for grouped calls their count.
 */
public class CallLogInfo {
    private final String mName;
    private final Timestamp mTimestamp;
    private final String mPhoneNumber;
    private final int mDirection;
    private final int mResult;
    private final String mLabel;
    private final int mGroupSize;
    private final boolean mHasRecording;

    /**
     * Fills in no label, a group size of 1 and no recording, so a row built here reports
     * getGroupSize() as 1.
     */
    public CallLogInfo(String name, Timestamp timestamp, String phoneNumber, int direction, int result) {
        this(name, timestamp, phoneNumber, direction, result, null, 1, false);
    }

    public CallLogInfo(String name, Timestamp timestamp, String phoneNumber, int direction, int result,
                       String label, int groupSize, boolean hasRecording) {
        mName = name;
        mTimestamp = timestamp;
        mPhoneNumber = phoneNumber;
        mDirection = direction;
        mResult = result;
        mLabel = label;
        mGroupSize = groupSize;
        mHasRecording = hasRecording;
    }

    public String getName() {
        return mName;
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public int getDirection() {
        return mDirection;
    }

    public int getResult() {
        return mResult;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getGroupSize() {
        return mGroupSize;
    }

    public boolean hasRecording() {
        return mHasRecording;
    }
}
