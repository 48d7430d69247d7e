/*
 * Immutable value holding one call log record read from the server: its id, which list it came
 * from, the other party's name and number, and the call time. All fields are set once in the
 * constructor and are only read afterwards.
 */
package cz.dorvezo.softphone.history.broadsoft.data;

import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * A call log entry of the BroadSoft XSI CallLogs directory.
 */
public class CallLogEntry {
    /** The call log lists of the server; Any stands for all of them. */
    public enum Type {
        /**
         * Any carries an empty path, while each of the three named lists uses its own constant
         * name as its path.
         */
        Any(""),
        Placed("Placed"),
        Received("Received"),
        Missed("Missed");

        private final String mPath;

        Type(String path) {
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }
    }

    private final String mId;
    private final Type mType;
    private final String mName;
    private final String mPhoneNumber;
    private final Timestamp mTimestamp;

    public CallLogEntry(String id, Type type, String name, String phoneNumber, Timestamp timestamp) {
        mId = id;
        mType = type;
        mName = name;
        mPhoneNumber = phoneNumber;
        mTimestamp = timestamp;
    }

    public String getId() {
        return mId;
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }
}
