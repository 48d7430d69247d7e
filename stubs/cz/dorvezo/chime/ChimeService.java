// Stand-in for the Chime backend the engine talks to (the app's meetings service in front of Amazon Chime).
package cz.dorvezo.chime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.chime.calendar.data.CalendarType;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarAttendee;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent;
import cz.dorvezo.softphone.chime.data.ChimeAccount;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo;
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt;
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee;
import cz.dorvezo.softphone.chime.data.ChimeMeetingModerator;
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom;
import cz.dorvezo.softphone.chime.data.ChimePstnPhoneNumberInfo;
import cz.dorvezo.softphone.chime.data.ChimeRecording;
import cz.dorvezo.softphone.chime.data.FailureReason;
import cz.dorvezo.softphone.chime.data.FieldChange;
import cz.dorvezo.softphone.chime.data.MessageStatus;
import cz.dorvezo.softphone.chime.data.PageInfo;
import cz.dorvezo.softphone.chime.data.PasswordRequiredType;
import cz.dorvezo.softphone.chime.data.RecordingState;
import cz.dorvezo.softphone.chime.data.RecordingStatus;
import cz.dorvezo.softphone.chime.data.StatusInfo;
import cz.dorvezo.softphone.chime.role.UserRole;

/**
 * The in-memory Chime backend. Users are known by their cloud username; each gets an account with a personal
 * room on first contact. Rooms (10 digit ids) have a name, password, expiry, media region, moderators and a PSTN
 * pin; joining one starts or enters its running meeting, or is refused with a {@link FailureReason}. Chat
 * messages of a room are kept and fetched in pages, recordings of a meeting are started, stopped, listed,
 * downloaded and expire after {@link #RECORDING_LIFETIME_DAYS} days.
 * It also stands for the external calendar services (Office 365): the users' calendars and their events, queried
 * with SQL conditions over the columns of ChimeCalendarContract (dates in seconds).
 * Every call answers with a {@link StatusInfo}: on failure its HTTP code and message.
 */
public final class ChimeService {
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int GONE = 410;

    public static final int RECORDING_LIFETIME_DAYS = 30;
    /** How long a stopped recording is processed before it can be downloaded. */
    public static final long RECORDING_PROCESSING_MILLIS = 5000;
    /** Size of a recording's file. */
    private static final long RECORDING_SIZE = 256 * 1024;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String MEETING_HOST = "https://chime-meet.example/";
    private static final String RECORDING_HOST = "https://recordings.chime-meet.example/";
    private static final List<ChimePstnPhoneNumberInfo> PSTN_NUMBERS = List.of(
            new ChimePstnPhoneNumberInfo("+1 206-555-0100", "United States"),
            new ChimePstnPhoneNumberInfo("+44 20 7946 0100", "United Kingdom"));

    private static ChimeService sInstance;

    public static synchronized ChimeService get() {
        if (sInstance == null) sInstance = new ChimeService();
        return sInstance;
    }

    /** Forgets everything (a new backend). */
    public static synchronized void reset() {
        sInstance = null;
    }

    /** The answer to a call: the data and the status. */
    public static final class Result<T> {
        public final T data;
        public final StatusInfo info;

        Result(T data, StatusInfo info) {
            this.data = data;
            this.info = info;
        }
    }

    /** A page of a list. */
    public static final class Page<T> {
        public final List<T> items;
        public final PageInfo pageInfo;

        Page(List<T> items, PageInfo pageInfo) {
            this.items = items;
            this.pageInfo = pageInfo;
        }
    }

    /** The answer to a join. */
    public static final class Join {
        public final ChimeJoinMeetingInfo joinInfo;
        public final ChimeMeetingRoom room;
        public final ChimeMeetingAttendee[] attendees;

        Join(ChimeJoinMeetingInfo joinInfo, ChimeMeetingRoom room, ChimeMeetingAttendee[] attendees) {
            this.joinInfo = joinInfo;
            this.room = room;
            this.attendees = attendees;
        }
    }

    /** A page of chat messages and the start of the next (older) page, empty if there is none. */
    public static final class Messages {
        public final ChimeChatMessage[] messages;
        public final String nextPageStart;

        Messages(ChimeChatMessage[] messages, String nextPageStart) {
            this.messages = messages;
            this.nextPageStart = nextPageStart;
        }
    }

    /** The recording state of a meeting and who started it. */
    public static final class Recording {
        public final RecordingStatus status;
        public final String createdBy;

        Recording(RecordingStatus status, String createdBy) {
            this.status = status;
            this.createdBy = createdBy;
        }
    }

    private static final class Account {
        String id;
        String cloudUsername;
        String displayName = "";
        boolean joinAsMuted;
        long personalMeetingId;
        long version = 1;
    }

    private static final class Room {
        long id;
        String ownerId;
        String name = "";
        String password = "";
        long pstnPassword;
        long pstnPin;
        boolean personal;
        boolean lockedMeetingSession;
        boolean lockedScreenSharing;
        boolean lockedScreenSharingSession;
        boolean chatHistoryEnabled;
        String mediaRegion = "us-east-1";
        boolean moderatorRequired;
        PasswordRequiredType passwordRequired = PasswordRequiredType.NotRequired;
        double expiresAt;
        long version = 1;
        final List<String> moderatorIds = new ArrayList<>();
        final List<ChimeChatMessage> messages = new ArrayList<>();
        Meeting meeting;
    }

    private static final class Meeting {
        final String meetingId = UUID.randomUUID().toString();
        double startedAt;
        final Map<String, Attendee> attendees = new LinkedHashMap<>();
        RecordingStatus recordingStatus = RecordingStatus.notRecording;
        String recordingCreatedBy = "";
        double recordingStartedAt;
    }

    private static final class Attendee {
        final String attendeeId = UUID.randomUUID().toString();
        final String joinToken = UUID.randomUUID().toString().replace("-", "");
        String userId;
        String displayName;
        UserRole role;
    }

    private static final class StoredRecording {
        long meetingId;
        String meetingName;
        String ownerId;
        String createdBy;
        String url;
        String fileName;
        double createdAt;
        double expiresAt;
        long stoppedAt;
    }

    private static final class Attempt {
        String userId;
        long meetingId;
        String meetingName;
        double createdAt;
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<Long, Room> mRooms = new LinkedHashMap<>();
    private final List<Attempt> mAttempts = new ArrayList<>();
    private final List<StoredRecording> mRecordings = new ArrayList<>();
    private final Set<String> mBlocked = new HashSet<>();
    private final Set<String> mMismatched = new HashSet<>();
    private final Map<Long, List<Runnable>> mModeratorWaits = new LinkedHashMap<>();
    private long mClockOffset;
    private SQLiteDatabase mCalendarDb;
    private final Map<String, List<ChimeCalendarAttendee>> mEventAttendees = new LinkedHashMap<>();
    private final Map<CalendarType, Set<String>> mChangedEventIds = new LinkedHashMap<>();
    private final Set<String> mCalendarUsers = new HashSet<>();

    private ChimeService() {
    }

    //<editor-fold desc="The service provider's side">

    /** The service provider blocks (or unblocks) the user: their joins are refused. */
    public synchronized void setBlocked(String cloudUsername, boolean blocked) {
        if (blocked) mBlocked.add(cloudUsername);
        else mBlocked.remove(cloudUsername);
    }

    /** The user's caller id or network does not match (or matches again) their account: joins are refused. */
    public synchronized void setNetworkMismatch(String cloudUsername, boolean mismatch) {
        if (mismatch) mMismatched.add(cloudUsername);
        else mMismatched.remove(cloudUsername);
    }

    /** Moves the service's clock forward, e.g. to let rooms and recordings expire. */
    public synchronized void advanceClock(long millis) {
        mClockOffset += millis;
    }

    //</editor-fold>

    //<editor-fold desc="Accounts">

    public synchronized Result<ChimeAccount> getAccount(String cloudUsername) {
        if (isEmpty(cloudUsername)) return failure(null, UNAUTHORIZED, "Not signed in");
        return success(toAccount(account(cloudUsername)));
    }

    public synchronized Result<ChimeAccount> updateAccount(String cloudUsername, String accountId,
                                                           FieldChange[] changes, long version) {
        if (isEmpty(cloudUsername)) return failure(null, UNAUTHORIZED, "Not signed in");
        final Account account = account(cloudUsername);
        if (!account.id.equals(accountId)) return failure(toAccount(account), FORBIDDEN, "Not your account");
        if (account.version != version) return failure(toAccount(account), CONFLICT, "Account version mismatch");
        for (FieldChange change : changes) {
            final Json value = change.getValue();
            switch (change.getName()) {
                case "displayName":
                    account.displayName = value.asString();
                    break;
                case "joinAsMuted":
                    account.joinAsMuted = value.asBool();
                    break;
                default:
                    return failure(toAccount(account), BAD_REQUEST, "Unknown account field " + change.getName());
            }
        }
        account.version++;
        return success(toAccount(account));
    }

    //</editor-fold>

    //<editor-fold desc="Rooms">

    public synchronized Result<ChimeMeetingRoom> getMeeting(String cloudUsername, long meetingId) {
        final Account user = user(cloudUsername);
        if (user == null) return failure(new ChimeMeetingRoom(), UNAUTHORIZED, "Not signed in");
        final Room room = mRooms.get(meetingId);
        if (room == null) return failure(new ChimeMeetingRoom(), NOT_FOUND, "Meeting not found");
        return success(toRoom(room, user));
    }

    /** The user's rooms (owned or moderated), without the personal one, newest first. */
    public synchronized Result<Page<ChimeMeetingRoom>> getMeetings(String cloudUsername, int page, int size) {
        final Account user = user(cloudUsername);
        if (user == null) return failure(emptyPage(page, size), UNAUTHORIZED, "Not signed in");
        final List<ChimeMeetingRoom> rooms = new ArrayList<>();
        for (Room room : mRooms.values()) {
            if (!room.personal && roleOf(room, user) != UserRole.NONE) rooms.add(0, toRoom(room, user));
        }
        return success(page(rooms, page, size));
    }

    public synchronized Result<ChimeMeetingRoom> createMeeting(String cloudUsername, ChimeMeetingRoom template) {
        final Account user = user(cloudUsername);
        if (user == null) return failure(new ChimeMeetingRoom(), UNAUTHORIZED, "Not signed in");
        final Room room = newRoom(user, false);
        room.name = template.getName();
        room.password = template.getPassword();
        if (template.getPstnPassword() > 0) room.pstnPassword = template.getPstnPassword();
        room.lockedScreenSharing = template.getLockedScreenSharing();
        room.chatHistoryEnabled = template.getChatHistoryEnabled();
        if (!isEmpty(template.getMediaRegion())) room.mediaRegion = template.getMediaRegion();
        room.moderatorRequired = template.getModeratorRequired();
        if (template.getPasswordRequired() != PasswordRequiredType.Unknown) {
            room.passwordRequired = template.getPasswordRequired();
        }
        room.expiresAt = template.getExpiresAt();
        for (ChimeMeetingModerator moderator : template.getModerators()) {
            if (!room.moderatorIds.contains(moderator.getId())) room.moderatorIds.add(moderator.getId());
        }
        return success(toRoom(room, user));
    }

    public synchronized Result<ChimeMeetingRoom> updateMeeting(String cloudUsername, long meetingId,
                                                               FieldChange[] changes, long version) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return failure(new ChimeMeetingRoom(), managed.info);
        final Room room = managed.data;
        final Account user = user(cloudUsername);
        if (room.version != version) return failure(toRoom(room, user), CONFLICT, "Meeting version mismatch");
        for (FieldChange change : changes) {
            final Json value = change.getValue();
            switch (change.getName()) {
                case "name": room.name = value.asString(); break;
                case "password": room.password = value.asString(); break;
                case "pstnPassword": room.pstnPassword = value.isString() ? Long.parseLong(value.asString()) : (long) value.asDouble(); break;
                case "lockedMeetingSession": room.lockedMeetingSession = value.asBool(); break;
                case "lockedScreenSharing": room.lockedScreenSharing = value.asBool(); break;
                case "lockedScreenSharingSession": room.lockedScreenSharingSession = value.asBool(); break;
                case "chatHistoryEnabled": room.chatHistoryEnabled = value.asBool(); break;
                case "mediaRegion": room.mediaRegion = value.asString(); break;
                case "moderatorRequired": room.moderatorRequired = value.asBool(); break;
                case "passwordRequired": room.passwordRequired = PasswordRequiredType.valueOf(value.asString()); break;
                case "expiresAt": room.expiresAt = value.isString() ? parseDate(value.asString())
                        : value.isInt() || value.isDouble() ? value.asDouble() : 0; break;
                case "moderators":
                    room.moderatorIds.clear();
                    for (Json moderator : value.asArray()) {
                        final String id = moderator.isString() ? moderator.asString()
                                : moderator.asDict().get("id").asString();
                        if (!id.equals(room.ownerId) && !room.moderatorIds.contains(id)) room.moderatorIds.add(id);
                    }
                    break;
                default:
                    return failure(toRoom(room, user), BAD_REQUEST, "Unknown meeting field " + change.getName());
            }
        }
        room.version++;
        return success(toRoom(room, user));
    }

    /** Deletes the room; only its owner may, and not the personal room. */
    public synchronized StatusInfo deleteMeeting(String cloudUsername, long meetingId) {
        final Account user = user(cloudUsername);
        if (user == null) return status(UNAUTHORIZED, "Not signed in");
        final Room room = mRooms.get(meetingId);
        if (room == null) return status(NOT_FOUND, "Meeting not found");
        if (!room.ownerId.equals(user.id)) return status(FORBIDDEN, "Only the owner can delete the meeting");
        if (room.personal) return status(FORBIDDEN, "The personal meeting cannot be deleted");
        mRooms.remove(meetingId);
        return ok();
    }

    public synchronized Result<ChimeMeetingRoom> assignPstnPin(String cloudUsername, long meetingId) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return failure(new ChimeMeetingRoom(), managed.info);
        final Room room = managed.data;
        long pin;
        do {
            pin = 100000 + mRandom.nextInt(900000);
        } while (pinTaken(pin));
        room.pstnPin = pin;
        room.version++;
        return success(toRoom(room, user(cloudUsername)));
    }

    public synchronized Result<ChimeMeetingRoom> deletePstnPin(String cloudUsername, long meetingId) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return failure(new ChimeMeetingRoom(), managed.info);
        managed.data.pstnPin = 0;
        managed.data.version++;
        return success(toRoom(managed.data, user(cloudUsername)));
    }

    /** Makes the user of the cloud username a moderator of the room. */
    public synchronized Result<ChimeMeetingRoom> assignModerator(String cloudUsername, long meetingId,
                                                                 String moderatorCloudUsername) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return failure(new ChimeMeetingRoom(), managed.info);
        final Room room = managed.data;
        final Account moderator = mAccounts.get(moderatorCloudUsername);
        if (moderator == null) return failure(toRoom(room, user(cloudUsername)), NOT_FOUND, "User not found");
        if (!moderator.id.equals(room.ownerId) && !room.moderatorIds.contains(moderator.id)) {
            room.moderatorIds.add(moderator.id);
            room.version++;
        }
        return success(toRoom(room, user(cloudUsername)));
    }

    //</editor-fold>

    //<editor-fold desc="Meetings">

    public synchronized Result<Join> joinMeeting(String cloudUsername, long meetingId, String password) {
        final Join none = new Join(new ChimeJoinMeetingInfo(), new ChimeMeetingRoom(), new ChimeMeetingAttendee[0]);
        final Account user = user(cloudUsername);
        if (user == null) return failure(none, UNAUTHORIZED, "Not signed in");
        final Room room = mRooms.get(meetingId);
        if (room == null) return failure(none, NOT_FOUND, "Meeting not found");
        final Attempt attempt = new Attempt();
        attempt.userId = user.id;
        attempt.meetingId = room.id;
        attempt.meetingName = room.name;
        attempt.createdAt = now();
        mAttempts.add(0, attempt);

        final Join refused = new Join(new ChimeJoinMeetingInfo(), toRoom(room, user), new ChimeMeetingAttendee[0]);
        if (room.expiresAt > 0 && room.expiresAt < now()) return failure(refused, GONE, "The meeting has expired");
        if (mBlocked.contains(cloudUsername)) return refusal(refused, FailureReason.Blacklist);
        if (mMismatched.contains(cloudUsername)) return refusal(refused, FailureReason.CidOrNetworkMismatch);
        final UserRole role = roleOf(room, user);
        final boolean guest = role == UserRole.NONE;
        final boolean passwordNeeded = room.passwordRequired == PasswordRequiredType.All
                || (room.passwordRequired == PasswordRequiredType.Guests && guest);
        if (passwordNeeded && !room.password.equals(password)) return refusal(refused, FailureReason.PasswordRequired);
        if (guest && room.meeting != null && room.lockedMeetingSession) {
            return refusal(refused, FailureReason.MeetingSessionLocked);
        }
        if (guest && room.moderatorRequired && !hasModeratorIn(room)) {
            return refusal(refused, FailureReason.ModeratorPresenceRequired);
        }

        if (room.meeting == null) {
            room.meeting = new Meeting();
            room.meeting.startedAt = now();
        }
        final Attendee attendee = new Attendee();
        attendee.userId = user.id;
        attendee.displayName = user.displayName;
        attendee.role = role;
        room.meeting.attendees.put(attendee.attendeeId, attendee);
        final List<Runnable> waits = role == UserRole.NONE ? null : mModeratorWaits.remove(room.id);
        if (waits != null) waits.forEach(Runnable::run);
        final String region = room.mediaRegion;
        final String host = "https://" + region + ".meetings.chime.example/" + room.meeting.meetingId;
        final ChimeJoinMeetingInfo joinInfo = new ChimeJoinMeetingInfo(room.meeting.meetingId, String.valueOf(room.id),
                region, host + "/audio", host + "/audio-fallback", host + "/signaling", host + "/turn",
                host + "/events", attendee.attendeeId, externalUserId(attendee), attendee.joinToken);
        return success(new Join(joinInfo, toRoom(room, user), attendees(room.meeting)));
    }

    /** Runs the action once the owner or a moderator is in the room's meeting: at once if one is. */
    public synchronized void whenModeratorJoins(long meetingId, Runnable action) {
        final Room room = mRooms.get(meetingId);
        if (room == null || hasModeratorIn(room)) action.run();
        else mModeratorWaits.computeIfAbsent(meetingId, id -> new ArrayList<>()).add(action);
    }

    /** The attendees of the meeting (by its Chime or room id) of the given attendee ids. */
    public synchronized Result<ChimeMeetingAttendee[]> getAttendees(String meetingId, String[] attendeeIds) {
        final Room room = roomOfMeeting(meetingId);
        if (room == null) return failure(new ChimeMeetingAttendee[0], NOT_FOUND, "Meeting not running");
        final List<ChimeMeetingAttendee> found = new ArrayList<>();
        for (String attendeeId : attendeeIds) {
            final Attendee attendee = room.meeting.attendees.get(attendeeId);
            if (attendee != null) found.add(toAttendee(attendee));
        }
        return success(found.toArray(new ChimeMeetingAttendee[0]));
    }

    public synchronized StatusInfo kickAttendee(String cloudUsername, String attendeeId, long meetingId) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return managed.info;
        final Meeting meeting = managed.data.meeting;
        if (meeting == null || meeting.attendees.remove(attendeeId) == null) {
            return status(NOT_FOUND, "Attendee not found");
        }
        RemoteMeeting.get(meeting.meetingId).leave(attendeeId); // dropped from the media session
        return ok();
    }

    /** Ends the running meeting for everybody; the owner and moderators may. */
    public synchronized StatusInfo terminateMeeting(String cloudUsername, long meetingId) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return managed.info;
        if (managed.data.meeting == null) return status(NOT_FOUND, "Meeting not running");
        endMeeting(managed.data);
        return ok();
    }

    /** The user's join attempts, newest first. */
    public synchronized Result<Page<ChimeMeetingAttempt>> getJoinAttempts(String cloudUsername, int page, int size) {
        final Account user = user(cloudUsername);
        if (user == null) return failure(emptyPage(page, size), UNAUTHORIZED, "Not signed in");
        final List<ChimeMeetingAttempt> attempts = new ArrayList<>();
        for (Attempt attempt : mAttempts) {
            if (attempt.userId.equals(user.id)) {
                attempts.add(new ChimeMeetingAttempt(attempt.meetingId, attempt.meetingName, new Timestamp(attempt.createdAt)));
            }
        }
        return success(page(attempts, page, size));
    }

    //</editor-fold>

    //<editor-fold desc="Chat">

    /** Saves the user's chat message of the room's running meeting; the result is the message id. */
    public synchronized Result<String> saveMessage(String cloudUsername, long meetingId, String content) {
        final Account user = user(cloudUsername);
        if (user == null) return failure("", UNAUTHORIZED, "Not signed in");
        final Room room = mRooms.get(meetingId);
        if (room == null) return failure("", NOT_FOUND, "Meeting not found");
        if (room.meeting == null) return failure("", FORBIDDEN, "Meeting not running");
        final String id = messageId();
        room.messages.add(new ChimeChatMessage(id, user.id, user.displayName, content, new Timestamp(now()),
                MessageStatus.SENT.getValue()));
        return success(id);
    }

    public synchronized Result<Messages> getChatMessages(long meetingId, String pageStart, String notBefore, int size) {
        final Room room = mRooms.get(meetingId);
        if (room == null) return failure(new Messages(new ChimeChatMessage[0], ""), NOT_FOUND, "Meeting not found");
        final List<ChimeChatMessage> messages = room.messages;
        int end = messages.size();
        if (!isEmpty(pageStart)) {
            end = -1;
            for (int i = 0; i < messages.size(); i++) if (messages.get(i).getId().equals(pageStart)) end = i + 1;
            if (end < 0) return failure(new Messages(new ChimeChatMessage[0], ""), BAD_REQUEST, "Unknown page start");
        }
        int start = Math.max(0, end - size);
        if (!isEmpty(notBefore)) {
            final double limit = parseDate(notBefore);
            while (start < end && messages.get(start).getCreatedAt().getValue() < limit) start++;
        }
        final String next = start > 0 && isEmpty(notBefore) ? messages.get(start - 1).getId() : "";
        return success(new Messages(messages.subList(start, end).toArray(new ChimeChatMessage[0]), next));
    }

    //</editor-fold>

    //<editor-fold desc="Recordings">

    /** Starts recording the room's running meeting; the owner and moderators may. */
    public synchronized Result<Recording> startRecording(String cloudUsername, long meetingId) {
        final Recording none = new Recording(RecordingStatus.notRecording, "");
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return failure(none, managed.info);
        final Meeting meeting = managed.data.meeting;
        if (meeting == null) return failure(none, FORBIDDEN, "Meeting not running");
        if (meeting.recordingStatus != RecordingStatus.notRecording) {
            return failure(new Recording(meeting.recordingStatus, meeting.recordingCreatedBy), CONFLICT,
                    "The meeting is being recorded");
        }
        meeting.recordingStatus = RecordingStatus.Starting;
        meeting.recordingCreatedBy = user(cloudUsername).id;
        meeting.recordingStartedAt = now();
        return success(new Recording(meeting.recordingStatus, meeting.recordingCreatedBy));
    }

    /** The recording status of the room's meeting; a starting recording is running once asked about again. */
    public synchronized Result<Recording> getRecordingStatus(long meetingId) {
        final Room room = mRooms.get(meetingId);
        if (room == null) return failure(new Recording(RecordingStatus.notRecording, ""), NOT_FOUND, "Meeting not found");
        final Meeting meeting = room.meeting;
        if (meeting == null) return success(new Recording(RecordingStatus.notRecording, ""));
        if (meeting.recordingStatus == RecordingStatus.Starting) {
            meeting.recordingStatus = RecordingStatus.Running;
            final Attendee recorder = new Attendee();
            recorder.userId = "";
            recorder.displayName = "";
            recorder.role = UserRole.RECORDER;
            meeting.attendees.put(recorder.attendeeId, recorder);
        }
        return success(new Recording(meeting.recordingStatus, meeting.recordingCreatedBy));
    }

    public synchronized StatusInfo stopRecording(String cloudUsername, long meetingId) {
        final Result<Room> managed = managedRoom(cloudUsername, meetingId);
        if (!managed.info.getSuccess()) return managed.info;
        final Meeting meeting = managed.data.meeting;
        if (meeting == null || meeting.recordingStatus == RecordingStatus.notRecording) {
            return status(NOT_FOUND, "The meeting is not being recorded");
        }
        storeRecording(managed.data);
        return ok();
    }

    /** The recordings the user made or of the user's rooms, newest first; expired ones are deleted. */
    public synchronized Result<Page<ChimeRecording>> getRecordings(String cloudUsername, int page, int size) {
        final Account user = user(cloudUsername);
        if (user == null) return failure(emptyPage(page, size), UNAUTHORIZED, "Not signed in");
        mRecordings.removeIf(recording -> recording.expiresAt < now());
        final List<ChimeRecording> recordings = new ArrayList<>();
        for (StoredRecording recording : mRecordings) {
            if (!recording.ownerId.equals(user.id) && !recording.createdBy.equals(user.id)) continue;
            final RecordingState state = nowMillis() - recording.stoppedAt < RECORDING_PROCESSING_MILLIS
                    ? RecordingState.Processing : RecordingState.Completed;
            recordings.add(0, new ChimeRecording(recording.meetingId, recording.meetingName, recording.url,
                    recording.fileName, new Timestamp(recording.createdAt), new Timestamp(recording.expiresAt), state));
        }
        for (Room room : mRooms.values()) {
            final Meeting meeting = room.meeting;
            if (meeting == null || meeting.recordingStatus == RecordingStatus.notRecording) continue;
            if (!room.ownerId.equals(user.id) && !meeting.recordingCreatedBy.equals(user.id)) continue;
            recordings.add(0, new ChimeRecording(room.id, room.name, "", "", new Timestamp(meeting.recordingStartedAt),
                    new Timestamp(meeting.recordingStartedAt + RECORDING_LIFETIME_DAYS * DAY_MILLIS / 1000.0),
                    meeting.recordingStatus == RecordingStatus.Starting ? RecordingState.Starting : RecordingState.Started));
        }
        return success(page(recordings, page, size));
    }

    public StatusInfo downloadRecording(String url, File path, Progress progress) {
        final long total;
        synchronized (this) {
            final StoredRecording recording = recording(url);
            if (recording == null) return status(NOT_FOUND, "Recording not found");
            if (recording.expiresAt < now()) return status(GONE, "The recording has expired");
            if (nowMillis() - recording.stoppedAt < RECORDING_PROCESSING_MILLIS) {
                return status(CONFLICT, "The recording is being processed");
            }
            total = RECORDING_SIZE;
        }
        final File parent = path.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return status(BAD_REQUEST, "Cannot create " + parent);
        final byte[] chunk = new byte[8 * 1024];
        final byte[] seed = url.getBytes();
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (long written = 0; written < total; ) {
                final int length = (int) Math.min(chunk.length, total - written);
                for (int i = 0; i < length; i++) chunk[i] = seed[(int) ((written + i) % seed.length)];
                out.write(chunk, 0, length);
                written += length;
                progress.onProgress(written, total);
            }
        } catch (IOException e) {
            return status(BAD_REQUEST, "Download failed: " + e.getMessage());
        }
        return ok();
    }

    /** Progress of a download. */
    public interface Progress {
        void onProgress(long bytes, long total);
    }

    //</editor-fold>

    //<editor-fold desc="External calendars">

    /** Lets the user sign in the calendar service (who has not been let is refused). */
    public synchronized void acceptCalendarSignIn(CalendarType type, String cloudUsername) {
        mCalendarUsers.add(type.name() + " " + cloudUsername);
    }

    public synchronized String signInCalendar(CalendarType type, String cloudUsername) {
        if (!mCalendarUsers.contains(type.name() + " " + cloudUsername)) return null;
        final String account = cloudUsername.contains("@") ? cloudUsername : cloudUsername + "@" + type.getValue() + ".example";
        final String[] args = {type.name(), account};
        try (Cursor cursor = calendarDb().rawQuery("SELECT id FROM calendars WHERE type = ? AND ownerAccount = ?", args)) {
            if (cursor.getCount() == 0) {
                final ContentValues values = new ContentValues();
                values.put("type", type.name());
                values.put("id", type.getValue() + "-" + account);
                values.put("calendarName", "Calendar");
                values.put("ownerAccount", account);
                calendarDb().insert("calendars", null, values);
            }
        }
        return account;
    }

    public synchronized String addCalendarEvent(CalendarType type, ChimeCalendarEvent event) {
        final String id = event.getId().isEmpty() ? UUID.randomUUID().toString() : event.getId();
        String calendarId = event.getCalendarId();
        if (calendarId.isEmpty()) {
            final String[] args = {type.name(), event.getOwnerAccount()};
            try (Cursor cursor = calendarDb().rawQuery("SELECT id FROM calendars WHERE type = ? AND ownerAccount = ?", args)) {
                if (cursor.moveToFirst()) calendarId = cursor.getString(0);
            }
        }
        final ContentValues values = new ContentValues();
        values.put("type", type.name());
        values.put("id", id);
        values.put("calendarId", calendarId);
        values.put("ownerAccount", event.getOwnerAccount());
        values.put("title", event.getTitle());
        values.put("description", event.getDescription());
        values.put("eventStartDate", event.getEventStartDate().getTime() / 1000.0);
        values.put("eventEndDate", event.getEventEndDate().getTime() / 1000.0);
        calendarDb().delete("events", "type = ? AND id = ?", new String[]{type.name(), id});
        calendarDb().insert("events", null, values);
        mEventAttendees.put(id, event.getAttendees() == null ? null : new ArrayList<>(event.getAttendees()));
        changedEventIds(type).add(id);
        return id;
    }

    /** The ids of the events changed since the last call. */
    public synchronized String[] takeChangedEventIds(CalendarType type) {
        final Set<String> changed = changedEventIds(type);
        final String[] ids = changed.toArray(new String[0]);
        changed.clear();
        return ids;
    }

    /** The events matching the SQL condition (empty for all). */
    public synchronized ChimeCalendarEvent[] queryCalendarEvents(CalendarType type, String where) {
        final List<ChimeCalendarEvent> events = new ArrayList<>();
        try (Cursor cursor = calendarDb().rawQuery("SELECT id, calendarId, ownerAccount, title, description, "
                + "eventStartDate, eventEndDate FROM events WHERE type = ?" + condition(where), new String[]{type.name()})) {
            while (cursor.moveToNext()) {
                events.add(new ChimeCalendarEvent(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), new Date(Math.round(cursor.getDouble(5) * 1000)),
                        new Date(Math.round(cursor.getDouble(6) * 1000)), mEventAttendees.get(cursor.getString(0))));
            }
        }
        return events.toArray(new ChimeCalendarEvent[0]);
    }

    /** The calendars matching the SQL condition (empty for all). */
    public synchronized ChimeCalendar[] queryCalendars(CalendarType type, String where) {
        final List<ChimeCalendar> calendars = new ArrayList<>();
        try (Cursor cursor = calendarDb().rawQuery("SELECT id, calendarName, ownerAccount FROM calendars WHERE type = ?"
                + condition(where), new String[]{type.name()})) {
            while (cursor.moveToNext()) {
                calendars.add(new ChimeCalendar(cursor.getString(0), cursor.getString(1), cursor.getString(2), type));
            }
        }
        return calendars.toArray(new ChimeCalendar[0]);
    }

    private SQLiteDatabase calendarDb() {
        if (mCalendarDb == null) {
            mCalendarDb = SQLiteDatabase.create(null);
            mCalendarDb.execSQL("CREATE TABLE calendars (type TEXT, id TEXT, calendarName TEXT, ownerAccount TEXT)");
            mCalendarDb.execSQL("CREATE TABLE events (type TEXT, id TEXT, calendarId TEXT, ownerAccount TEXT, title TEXT, "
                    + "description TEXT, eventStartDate REAL, eventEndDate REAL)");
        }
        return mCalendarDb;
    }

    private Set<String> changedEventIds(CalendarType type) {
        Set<String> changed = mChangedEventIds.get(type);
        if (changed == null) {
            changed = new HashSet<>();
            mChangedEventIds.put(type, changed);
        }
        return changed;
    }

    private static String condition(String where) {
        return isEmpty(where) ? "" : " AND (" + where + ")";
    }

    //</editor-fold>

    //<editor-fold desc="Internals">

    private Account user(String cloudUsername) {
        return isEmpty(cloudUsername) ? null : account(cloudUsername);
    }

    private Account account(String cloudUsername) {
        Account account = mAccounts.get(cloudUsername);
        if (account == null) {
            account = new Account();
            account.id = UUID.randomUUID().toString();
            account.cloudUsername = cloudUsername;
            mAccounts.put(cloudUsername, account);
            final Room personal = newRoom(account, true);
            personal.name = cloudUsername;
            account.personalMeetingId = personal.id;
        }
        return account;
    }

    private Account accountById(String id) {
        for (Account account : mAccounts.values()) if (account.id.equals(id)) return account;
        return null;
    }

    private Room newRoom(Account owner, boolean personal) {
        final Room room = new Room();
        do {
            room.id = 1_000_000_000L + (long) (mRandom.nextDouble() * 8_999_999_999L);
        } while (mRooms.containsKey(room.id));
        room.ownerId = owner.id;
        room.personal = personal;
        room.pstnPassword = 100000 + mRandom.nextInt(900000);
        mRooms.put(room.id, room);
        return room;
    }

    private Result<Room> managedRoom(String cloudUsername, long meetingId) {
        final Account user = user(cloudUsername);
        if (user == null) return failure(null, UNAUTHORIZED, "Not signed in");
        final Room room = mRooms.get(meetingId);
        if (room == null) return failure(null, NOT_FOUND, "Meeting not found");
        if (roleOf(room, user) == UserRole.NONE) return failure(room, FORBIDDEN, "Only the owner or a moderator can do this");
        return success(room);
    }

    private UserRole roleOf(Room room, Account user) {
        if (room.ownerId.equals(user.id)) return UserRole.OWNER;
        if (room.moderatorIds.contains(user.id)) return UserRole.MODERATOR;
        return UserRole.NONE;
    }

    private boolean hasModeratorIn(Room room) {
        if (room.meeting == null) return false;
        for (Attendee attendee : room.meeting.attendees.values()) {
            if (attendee.role == UserRole.OWNER || attendee.role == UserRole.MODERATOR) return true;
        }
        return false;
    }

    private boolean pinTaken(long pin) {
        for (Room room : mRooms.values()) if (room.pstnPin == pin) return true;
        return false;
    }

    private Room roomOfMeeting(String meetingId) {
        for (Room room : mRooms.values()) {
            if (room.meeting != null && (room.meeting.meetingId.equals(meetingId)
                    || String.valueOf(room.id).equals(meetingId))) {
                return room;
            }
        }
        return null;
    }

    private void endMeeting(Room room) {
        if (room.meeting.recordingStatus != RecordingStatus.notRecording) storeRecording(room);
        RemoteMeeting.get(room.meeting.meetingId).end(); // the media session stops for everyone still in it
        room.meeting = null;
    }

    private void storeRecording(Room room) {
        final Meeting meeting = room.meeting;
        final StoredRecording recording = new StoredRecording();
        recording.meetingId = room.id;
        recording.meetingName = room.name;
        recording.ownerId = room.ownerId;
        recording.createdBy = meeting.recordingCreatedBy;
        final String id = UUID.randomUUID().toString();
        recording.url = RECORDING_HOST + id + ".mp4";
        recording.fileName = "chime-recording-" + id + ".mp4";
        recording.createdAt = meeting.recordingStartedAt;
        recording.expiresAt = now() + RECORDING_LIFETIME_DAYS * DAY_MILLIS / 1000.0;
        recording.stoppedAt = nowMillis();
        mRecordings.add(recording);
        meeting.recordingStatus = RecordingStatus.notRecording;
        meeting.recordingCreatedBy = "";
        meeting.attendees.values().removeIf(attendee -> attendee.role == UserRole.RECORDER);
    }

    private StoredRecording recording(String url) {
        for (StoredRecording recording : mRecordings) if (recording.url.equals(url)) return recording;
        return null;
    }

    private ChimeAccount toAccount(Account account) {
        return new ChimeAccount(account.id, account.cloudUsername, account.displayName, account.joinAsMuted,
                account.personalMeetingId, account.version);
    }

    private ChimeMeetingRoom toRoom(Room room, Account user) {
        final ChimeMeetingRoom result = new ChimeMeetingRoom();
        result.setId(room.id);
        result.setName(room.name);
        result.setPassword(room.password);
        result.setPstnPassword(room.pstnPassword);
        result.setPstnPin(room.pstnPin);
        result.setCreatedBy(room.ownerId);
        result.setPersonal(room.personal);
        result.setLockedMeetingSession(room.lockedMeetingSession);
        result.setLockedScreenSharing(room.lockedScreenSharing);
        result.setLockedScreenSharingSession(room.lockedScreenSharingSession);
        result.setChatHistoryEnabled(room.chatHistoryEnabled);
        result.setMediaRegion(room.mediaRegion);
        result.setModeratorRequired(room.moderatorRequired);
        result.setPasswordRequired(room.passwordRequired);
        result.setExpiresAt(room.expiresAt);
        if (room.meeting != null) {
            result.setStartedAt(room.meeting.startedAt);
            result.setRecordingCreatedBy(room.meeting.recordingCreatedBy);
            result.setRecordingStartedAt(room.meeting.recordingStatus == RecordingStatus.notRecording
                    ? 0 : room.meeting.recordingStartedAt);
        }
        result.setMyRole(roleOf(room, user));
        result.setInvitationLink(MEETING_HOST + room.id);
        result.setVersion(room.version);
        final List<ChimeMeetingModerator> moderators = new ArrayList<>();
        for (String id : room.moderatorIds) {
            final Account moderator = accountById(id);
            if (moderator != null) {
                moderators.add(new ChimeMeetingModerator(moderator.id, moderator.displayName, moderator.cloudUsername));
            }
        }
        result.setModerators(moderators.toArray(new ChimeMeetingModerator[0]));
        result.setPstnPhoneNumbers(PSTN_NUMBERS.toArray(new ChimePstnPhoneNumberInfo[0]));
        return result;
    }

    private static ChimeMeetingAttendee toAttendee(Attendee attendee) {
        return new ChimeMeetingAttendee(attendee.attendeeId, attendee.userId, attendee.displayName, attendee.role);
    }

    private static ChimeMeetingAttendee[] attendees(Meeting meeting) {
        final List<ChimeMeetingAttendee> attendees = new ArrayList<>();
        for (Attendee attendee : meeting.attendees.values()) attendees.add(toAttendee(attendee));
        return attendees.toArray(new ChimeMeetingAttendee[0]);
    }

    private static String externalUserId(Attendee attendee) {
        return attendee.role.name() + "#" + attendee.userId;
    }

    private String messageId() {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final StringBuilder id = new StringBuilder();
        for (int i = 0; i < 23; i++) id.append(chars.charAt(mRandom.nextInt(chars.length())));
        return id.toString();
    }

    private static <T> Page<T> page(List<T> items, int page, int size) {
        final int from = Math.min(items.size(), Math.max(0, page) * size);
        final int to = Math.min(items.size(), from + size);
        final int totalPages = (items.size() + size - 1) / size;
        return new Page<>(new ArrayList<>(items.subList(from, to)), new PageInfo(page, size, totalPages, items.size()));
    }

    private static <T> Page<T> emptyPage(int page, int size) {
        return new Page<>(Collections.emptyList(), new PageInfo(page, size, 0, 0));
    }

    private long nowMillis() {
        return System.currentTimeMillis() + mClockOffset;
    }

    private double now() {
        return nowMillis() / 1000.0;
    }

    private static double parseDate(String date) {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date).getTime() / 1000.0;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static StatusInfo ok() {
        return new StatusInfo(true, 0, "", FailureReason.None);
    }

    private static StatusInfo status(int code, String message) {
        return new StatusInfo(false, code, message, FailureReason.None);
    }

    private static <T> Result<T> success(T data) {
        return new Result<>(data, ok());
    }

    private static <T> Result<T> failure(T data, int code, String message) {
        return new Result<>(data, status(code, message));
    }

    private static <T> Result<T> failure(T data, StatusInfo info) {
        return new Result<>(data, info);
    }

    private static <T> Result<T> refusal(T data, FailureReason reason) {
        return new Result<>(data, new StatusInfo(false, FORBIDDEN, "", reason));
    }

    //</editor-fold>
}
