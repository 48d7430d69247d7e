// Stand-in for the Chime media servers: the other side of a meeting (remote attendees, their media, data messages).
package cz.dorvezo.chime;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo;
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength;
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState;
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other side of the network for a Chime meeting (per Chime meeting id): the remote attendees, their audio and
 * video state and the data messages. The SDK stand-in's sessions connect here and hear of every change on the main
 * thread, as the real media servers would tell them; tests drive the remote attendees with the public methods.
 */
public final class RemoteMeeting {

    /** What a connected session hears of the meeting. */
    public interface Connection {
        void onAttendeeJoined(@NonNull AttendeeInfo attendee);

        void onAttendeeLeft(@NonNull AttendeeInfo attendee, boolean dropped);

        void onAttendeeMuted(@NonNull AttendeeInfo attendee, boolean muted);

        void onAttendeeVideo(@NonNull AttendeeInfo attendee, boolean on);

        void onAttendeeSpeaking(@NonNull AttendeeInfo attendee, boolean speaking);

        void onSignalStrength(@NonNull AttendeeInfo attendee, @NonNull SignalStrength signalStrength);

        void onDataMessage(@NonNull DataMessage message);

        void onMeetingEnded();
    }

    /** The state of one attendee as the meeting sees it. */
    public static final class Attendee {
        public final AttendeeInfo info;
        public boolean muted;
        public boolean video;
        /** The id of the camera the attendee's video comes from, null when unknown. */
        public String camera;
        public boolean speaking;
        public SignalStrength signalStrength = SignalStrength.High;

        Attendee(AttendeeInfo info) {
            this.info = info;
        }
    }

    private static final Map<String, RemoteMeeting> MEETINGS = new HashMap<>();

    private final String mMeetingId;
    private final Map<String, Attendee> mAttendees = new LinkedHashMap<>();
    private final Map<Connection, String> mConnections = new LinkedHashMap<>();
    private final List<DataMessage> mDataMessages = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mEnded;

    private RemoteMeeting(String meetingId) {
        mMeetingId = meetingId;
    }

    @NonNull
    public static synchronized RemoteMeeting get(@NonNull String meetingId) {
        RemoteMeeting meeting = MEETINGS.get(meetingId);
        if (meeting == null) {
            meeting = new RemoteMeeting(meetingId);
            MEETINGS.put(meetingId, meeting);
        }
        return meeting;
    }

    /** Forgets all meetings (between tests). */
    public static synchronized void reset() {
        MEETINGS.clear();
    }

    @NonNull
    public String getMeetingId() {
        return mMeetingId;
    }

    public synchronized boolean isEnded() {
        return mEnded;
    }

    // ---- remote side ----

    /** A remote attendee joins the meeting. */
    @NonNull
    public synchronized AttendeeInfo join(@NonNull String attendeeId, @NonNull String externalUserId) {
        Attendee attendee = mAttendees.get(attendeeId);
        if (attendee == null) {
            attendee = new Attendee(new AttendeeInfo(attendeeId, externalUserId));
            mAttendees.put(attendeeId, attendee);
            AttendeeInfo info = attendee.info;
            notifyAll(c -> c.onAttendeeJoined(info));
        }
        return attendee.info;
    }

    /** The attendee leaves the meeting (dropped: lost the connection). */
    public synchronized void leave(@NonNull String attendeeId, boolean dropped) {
        Attendee attendee = mAttendees.remove(attendeeId);
        if (attendee == null) return;
        if (attendee.video) {
            notifyAll(c -> c.onAttendeeVideo(attendee.info, false));
        }
        notifyAll(c -> c.onAttendeeLeft(attendee.info, dropped));
        Attendee content = mAttendees.get(attendeeId + VideoTileState.CONTENT_SUFFIX);
        if (content != null) {
            leave(content.info.getAttendeeId(), dropped);
        }
    }

    public void leave(@NonNull String attendeeId) {
        leave(attendeeId, false);
    }

    public synchronized void setMuted(@NonNull String attendeeId, boolean muted) {
        Attendee attendee = mAttendees.get(attendeeId);
        if (attendee == null || attendee.muted == muted) return;
        attendee.muted = muted;
        if (muted) attendee.speaking = false;
        notifyAll(c -> c.onAttendeeMuted(attendee.info, muted));
    }

    public synchronized void setVideo(@NonNull String attendeeId, boolean on) {
        Attendee attendee = mAttendees.get(attendeeId);
        if (attendee == null || attendee.video == on) return;
        attendee.video = on;
        notifyAll(c -> c.onAttendeeVideo(attendee.info, on));
    }

    /** The attendee's video now comes from the camera of the id. */
    public synchronized void setCamera(@NonNull String attendeeId, String camera) {
        Attendee attendee = mAttendees.get(attendeeId);
        if (attendee != null) attendee.camera = camera;
    }

    /** The attendee shares the screen: its content attendee "id#content" joins with a video. */
    public synchronized void shareContent(@NonNull String attendeeId, boolean share) {
        Attendee attendee = mAttendees.get(attendeeId);
        String contentId = attendeeId + VideoTileState.CONTENT_SUFFIX;
        if (share && attendee != null) {
            join(contentId, attendee.info.getExternalUserId());
            setVideo(contentId, true);
        } else if (!share) {
            leave(contentId, false);
        }
    }

    public synchronized void setSpeaking(@NonNull String attendeeId, boolean speaking) {
        Attendee attendee = mAttendees.get(attendeeId);
        if (attendee == null || attendee.speaking == speaking || (speaking && attendee.muted)) return;
        attendee.speaking = speaking;
        notifyAll(c -> c.onAttendeeSpeaking(attendee.info, speaking));
    }

    public synchronized void setSignalStrength(@NonNull String attendeeId, @NonNull SignalStrength signalStrength) {
        Attendee attendee = mAttendees.get(attendeeId);
        if (attendee == null || attendee.signalStrength == signalStrength) return;
        attendee.signalStrength = signalStrength;
        notifyAll(c -> c.onSignalStrength(attendee.info, signalStrength));
    }

    /** Sends a data message from the attendee to everyone else in the meeting. */
    public synchronized void sendDataMessage(@NonNull String senderAttendeeId, @NonNull String topic, @NonNull byte[] data) {
        Attendee sender = mAttendees.get(senderAttendeeId);
        if (sender == null) return;
        // The throttled flag is always false here, unlike the real Chime service, which marks a
        // message as throttled when the sender exceeds its data-message rate limit, so throttled
        // delivery never happens against this stub.
        DataMessage message = new DataMessage(System.currentTimeMillis(), topic, data, senderAttendeeId,
                sender.info.getExternalUserId(), false);
        mDataMessages.add(message);
        for (Map.Entry<Connection, String> entry : mConnections.entrySet()) {
            if (!senderAttendeeId.equals(entry.getValue())) {
                Connection connection = entry.getKey();
                mHandler.post(() -> connection.onDataMessage(message));
            }
        }
    }

    public void sendDataMessage(@NonNull String senderAttendeeId, @NonNull String topic, @NonNull String text) {
        sendDataMessage(senderAttendeeId, topic, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The meeting is ended for all: the connected sessions stop. */
    public synchronized void end() {
        mEnded = true;
        notifyAll(Connection::onMeetingEnded);
        mConnections.clear();
        mAttendees.clear();
    }

    @NonNull
    public synchronized List<AttendeeInfo> getAttendees() {
        List<AttendeeInfo> list = new ArrayList<>();
        for (Attendee attendee : mAttendees.values()) list.add(attendee.info);
        return list;
    }

    @Nullable
    public synchronized Attendee getAttendee(@NonNull String attendeeId) {
        return mAttendees.get(attendeeId);
    }

    /** @return every data message sent in the meeting, the oldest first */
    @NonNull
    public List<DataMessage> getDataMessages() {
        return Collections.unmodifiableList(mDataMessages);
    }

    // ---- session side ----

    public synchronized void connect(@NonNull Connection connection, @NonNull AttendeeInfo self) {
        if (mEnded) {
            mHandler.post(connection::onMeetingEnded);
            return;
        }
        for (Attendee attendee : new ArrayList<>(mAttendees.values())) {
            mHandler.post(() -> {
                connection.onAttendeeJoined(attendee.info);
                if (attendee.muted) connection.onAttendeeMuted(attendee.info, true);
                if (attendee.video) connection.onAttendeeVideo(attendee.info, true);
                if (attendee.signalStrength != SignalStrength.High) {
                    connection.onSignalStrength(attendee.info, attendee.signalStrength);
                }
            });
        }
        mConnections.put(connection, self.getAttendeeId());
        join(self.getAttendeeId(), self.getExternalUserId());
    }

    public synchronized void disconnect(@NonNull Connection connection) {
        String attendeeId = mConnections.remove(connection);
        if (attendeeId != null) {
            leave(attendeeId, false);
        }
    }

    private interface Notification {
        void send(Connection connection);
    }

    private void notifyAll(Notification notification) {
        for (Connection connection : new ArrayList<>(mConnections.keySet())) {
            mHandler.post(() -> notification.send(connection));
        }
    }
}
