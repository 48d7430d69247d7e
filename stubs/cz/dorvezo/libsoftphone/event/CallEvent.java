// Stand-in for the libsoftphone engine's Java API: a call, live or in the call history.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * A call with one remote user. A recorded call has the path of its recording in the "recording" attribute;
 * a protected recording ("recordingProtected" = "1") is kept when the history is cleared.
 */
public class CallEvent extends Event {
    private static final String RECORDING = "recording";
    private static final String RECORDING_PROTECTED = "recordingProtected";

    private long mDuration;
    private Timestamp mTimeEstablished;

    public static final class Result {
        public static final int UNKNOWN = 0;
        /** An incoming call that was answered. */
        public static final int RECEIVED = 1;
        public static final int MISSED = 2;
        /** An outgoing call that was answered. */
        public static final int DIALED = 4;
        public static final int REJECTED = 8;
        /** An outgoing call that was not answered. */
        public static final int FAILED = 16;

        private Result() {
        }

        @NonNull
        public static String toString(int result) {
            switch (result) {
                case RECEIVED:
                    return "Received";
                case MISSED:
                    return "Missed";
                case DIALED:
                    return "Dialed";
                case REJECTED:
                    return "Rejected";
                case FAILED:
                    return "Failed";
                default:
                    return "Unknown";
            }
        }
    }

    @Nullable
    public RemoteUser getRemoteUser() {
        return getRemoteUser(0);
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long seconds) {
        mDuration = seconds;
    }

    @Nullable
    public Timestamp getTimeEstablished() {
        return mTimeEstablished;
    }

    public void setTimeEstablished(@Nullable Timestamp time) {
        mTimeEstablished = time;
    }

    public boolean isSameAs(@Nullable CallEvent other) {
        return other != null && (other == this || other.getEventId() != 0 && other.getEventId() == getEventId());
    }

    public boolean hasRecording() {
        return getAttribute(RECORDING) != null;
    }

    @Nullable
    public File getRecording() {
        final String path = getAttribute(RECORDING);
        return path == null ? null : new File(path);
    }

    public void setRecording(@Nullable File recording) {
        setAttribute(RECORDING, recording == null ? null : recording.getAbsolutePath());
    }

    public void removeRecording() {
        final File recording = getRecording();
        if (recording != null && recording.exists() && !recording.delete()) return;
        setAttribute(RECORDING, null);
        setAttribute(RECORDING_PROTECTED, null);
    }

    public boolean hasRecordingProtected() {
        return "1".equals(getAttribute(RECORDING_PROTECTED));
    }

    public void setRecordingProtected(boolean recordingProtected) {
        setAttribute(RECORDING_PROTECTED, recordingProtected ? "1" : null);
    }
}
