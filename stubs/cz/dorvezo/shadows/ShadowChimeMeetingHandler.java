// Stand-in for the libsoftphone engine's side of ChimeMeetingHandler (its requests to the Chime backend).
package cz.dorvezo.shadows;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cz.dorvezo.chime.ChimeService;
import cz.dorvezo.softphone.chime.data.ChimeAccount;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt;
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee;
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom;
import cz.dorvezo.softphone.chime.data.ChimeRecording;
import cz.dorvezo.softphone.chime.data.FailureReason;
import cz.dorvezo.softphone.chime.data.FieldChange;
import cz.dorvezo.softphone.chime.data.StatusInfo;
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback;
import cz.dorvezo.softphone.chime.utils.ChimeAccountUtilsKt;

/**
 * The engine's requests to the Chime backend ({@link ChimeService}) as the user of the default account.
 * A request is sent asynchronously: it is done and answered on the main thread, unless cancelled before;
 * a download is written on its own thread. Every request returns its id. A join refused for want of a moderator is
 * answered at once; the user's next joins to that room are held, as the backend's long poll holds them, until a
 * moderator is in the meeting or for {@link #MODERATOR_WAIT_MS}, and a cancelled request ends the wait.
 */
@Implements(className = "cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler")
public class ShadowChimeMeetingHandler {
    private static final long MODERATOR_WAIT_MS = 10000;
    private static final Map<Integer, Runnable> sPending = new HashMap<>();
    private static final Set<Long> sWaitingForModerator = new HashSet<>();
    private static int sNextRequestId = 1;

    /** A new backend for every test. */
    @Resetter
    public static synchronized void reset() {
        sPending.clear();
        sWaitingForModerator.clear();
        ChimeService.reset();
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static ChimeService service() {
        return ChimeService.get();
    }

    private static String user() {
        return ChimeAccountUtilsKt.getCloudUserName();
    }

    private static int send(Runnable request) {
        return send(request, 0);
    }

    private static synchronized int send(Runnable request, long delayMs) {
        final int id = sNextRequestId++;
        final Runnable answer = () -> {
            synchronized (ShadowChimeMeetingHandler.class) {
                if (sPending.remove(id) == null) return;
            }
            request.run();
        };
        sPending.put(id, answer);
        main().postDelayed(answer, delayMs);
        return id;
    }

    /** Answers a request that is held, unless it was cancelled or answered before. */
    private static void answerNow(int requestId) {
        final Runnable answer;
        synchronized (ShadowChimeMeetingHandler.class) {
            answer = sPending.get(requestId);
        }
        if (answer == null) return;
        main().removeCallbacks(answer);
        answer.run();
    }

    @Implementation
    protected boolean cancelRequest(int requestId) {
        final Runnable answer;
        synchronized (ShadowChimeMeetingHandler.class) {
            sWaitingForModerator.clear();
            answer = sPending.remove(requestId);
        }
        if (answer == null) return false;
        main().removeCallbacks(answer);
        return true;
    }

    @Implementation
    protected int updateAccount(String accountId, FieldChange[] fieldChanges, long version, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeAccount> result = service().updateAccount(user(), accountId, fieldChanges, version);
            callback.onUpdateAccount(orEmpty(result.data), result.info);
        });
    }

    @Implementation
    protected int getAccount(MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeAccount> result = service().getAccount(user());
            callback.onGetAccount(orEmpty(result.data), result.info);
        });
    }

    @Implementation
    protected int getJoinAttempts(MeetingHandlerCallback callback, int page, int size) {
        return send(() -> {
            final ChimeService.Result<ChimeService.Page<ChimeMeetingAttempt>> result =
                    service().getJoinAttempts(user(), page, size);
            callback.onGetJoinAttempts(result.data.items.toArray(new ChimeMeetingAttempt[0]), result.data.pageInfo,
                    result.info);
        });
    }

    @Implementation
    protected int getMeetings(MeetingHandlerCallback callback, int page, int size) {
        return send(() -> {
            final ChimeService.Result<ChimeService.Page<ChimeMeetingRoom>> result = service().getMeetings(user(), page, size);
            callback.onGetMeetings(result.data.items.toArray(new ChimeMeetingRoom[0]), result.data.pageInfo, result.info);
        });
    }

    @Implementation
    protected int getMeeting(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingRoom> result = service().getMeeting(user(), meetingId);
            callback.onGetMeeting(result.data, result.info);
        });
    }

    @Implementation
    protected int deleteMeeting(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> callback.onDeleteMeeting(service().deleteMeeting(user(), meetingId)));
    }

    @Implementation
    protected int createMeeting(ChimeMeetingRoom meetingRoom, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingRoom> result = service().createMeeting(user(), meetingRoom);
            callback.onCreateMeeting(result.data, result.info);
        });
    }

    @Implementation
    protected int updateMeeting(long meetingId, FieldChange[] fieldChanges, long version, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingRoom> result =
                    service().updateMeeting(user(), meetingId, fieldChanges, version);
            callback.onUpdateMeeting(result.data, result.info);
        });
    }

    @Implementation
    protected int getChatMessages(long meetingId, MeetingHandlerCallback callback, String pageStart, String notBefore,
                                  int size) {
        return send(() -> {
            final ChimeService.Result<ChimeService.Messages> result =
                    service().getChatMessages(meetingId, pageStart, notBefore, size);
            callback.onGetMessages(result.data.messages, result.data.nextPageStart, result.info);
        });
    }

    @Implementation
    protected int saveMessageOnBackend(long meetingId, String message, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<String> result = service().saveMessage(user(), meetingId, message);
            callback.onMessageSaveResult(result.data, result.info);
        });
    }

    @Implementation
    protected int terminateMeeting(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> callback.onTerminateMeeting(service().terminateMeeting(user(), meetingId)));
    }

    @Implementation
    protected int getAttendees(String meetingId, String[] attendeeIds, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingAttendee[]> result = service().getAttendees(meetingId, attendeeIds);
            callback.onGetAttendees(result.data, result.info);
        });
    }

    @Implementation
    protected int joinMeeting(long meetingId, String password, MeetingHandlerCallback callback) {
        final boolean held;
        synchronized (ShadowChimeMeetingHandler.class) {
            held = sWaitingForModerator.contains(meetingId);
        }
        final int id = send(() -> {
            final ChimeService.Result<ChimeService.Join> result = service().joinMeeting(user(), meetingId, password);
            synchronized (ShadowChimeMeetingHandler.class) {
                if (result.info.getReason() == FailureReason.ModeratorPresenceRequired) sWaitingForModerator.add(meetingId);
                else sWaitingForModerator.remove(meetingId);
            }
            callback.onJoinMeeting(result.data.joinInfo, result.data.room, result.data.attendees, result.info);
        }, held ? MODERATOR_WAIT_MS : 0);
        if (held) service().whenModeratorJoins(meetingId, () -> main().post(() -> answerNow(id)));
        return id;
    }

    @Implementation
    protected int kickAttendee(String attendeeId, long meetingId, MeetingHandlerCallback callback) {
        return send(() -> callback.onKickAttendee(service().kickAttendee(user(), attendeeId, meetingId)));
    }

    @Implementation
    protected int getRecordingStatus(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeService.Recording> result = service().getRecordingStatus(meetingId);
            callback.onGetRecordingStatus(result.info, result.data.status, result.data.createdBy);
        });
    }

    @Implementation
    protected int stopRecording(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> callback.onStopRecording(service().stopRecording(user(), meetingId)));
    }

    @Implementation
    protected int startRecording(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeService.Recording> result = service().startRecording(user(), meetingId);
            callback.onStartRecording(result.info, result.data.status, result.data.createdBy);
        });
    }

    @Implementation
    protected int getRecordings(MeetingHandlerCallback callback, int page, int size) {
        return send(() -> {
            final ChimeService.Result<ChimeService.Page<ChimeRecording>> result = service().getRecordings(user(), page, size);
            callback.onGetRecordings(result.data.items.toArray(new ChimeRecording[0]), result.data.pageInfo, result.info);
        });
    }

    @Implementation
    protected int downloadRecording(String url, File path, MeetingHandlerCallback callback) {
        return send(() -> new Thread(() -> {
            final StatusInfo info = service().downloadRecording(url, path,
                    (bytes, total) -> main().post(() -> callback.onDownloadProgress(bytes, total)));
            main().post(() -> callback.onDownloadComplete(info));
        }, "ChimeDownload").start());
    }

    @Implementation
    protected int deletePstnPin(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingRoom> result = service().deletePstnPin(user(), meetingId);
            callback.onDeletePstnPin(result.data, result.info);
        });
    }

    @Implementation
    protected int assignPstnPin(long meetingId, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingRoom> result = service().assignPstnPin(user(), meetingId);
            callback.onAssignPstnPin(result.data, result.info);
        });
    }

    @Implementation
    protected int assignModerator(long meetingId, String cloudUsername, MeetingHandlerCallback callback) {
        return send(() -> {
            final ChimeService.Result<ChimeMeetingRoom> result = service().assignModerator(user(), meetingId, cloudUsername);
            callback.onAssignModerator(result.data, result.info);
        });
    }

    private static ChimeAccount orEmpty(ChimeAccount account) {
        return account != null ? account : new ChimeAccount();
    }
}
