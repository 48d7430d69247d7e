/*
 * Turns a meeting-update request into a MeetingHandlerCallback that either delivers the updated
 * room or sets up a retry path. onUpdateMeeting branches on info.success. On success the returned
 * room goes to the success lambda. On failure it builds a
 * ChimeMeetingHandlerUpdateMeetingRetryClosure from this object's stored values plus the failing
 * StatusInfo. It stores that object in the shared handler's updateMeetingError property and then
 * invokes it, so the handler keeps a reference after this call returns. All other callbacks only
 * delegate to the interface defaults.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

/**
 * This class never reads meetingId, fieldChanges or errorResId except to pass them to the retry
 * closure on failure, and it forwards error the same way without calling it.
 */
class ChimeMeetingHandlerUpdateMeetingClosure(
    val function: (ChimeMeetingRoom) -> Unit,
    val handler: ChimeMeetingHandler,
    val meetingId: Long,
    val error: (StatusInfo) -> Unit,
    val fieldChanges: Array<FieldChange>,
    val errorResId: Int
) :
    MeetingHandlerCallback {

    override fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        // info.success alone decides the branch; on success meetingRoom is passed on as received
        // and error is never called.
        if (info.success) {
            function.invoke(meetingRoom)
        } else {
            // This assignment replaces whatever the handler held in updateMeetingError before, and
            // the new retry closure carries the original success lambda along with the failing
            // info.
            handler.updateMeetingError =
                ChimeMeetingHandlerUpdateMeetingRetryClosure(
                    handler,
                    meetingId,
                    error,
                    info,
                    fieldChanges,
                    errorResId,
                    function
                )
            // The property is read back through a safe call instead of using the new object
            // directly. The call therefore runs on whatever updateMeetingError holds at this
            // moment and does nothing if it is null, and it receives the same failing info.
            handler.updateMeetingError?.invoke(info)
        }
    }

    /**
     * Unused callback overrides
     */

    @JNI
    override fun onCreateMeeting(room: ChimeMeetingRoom, info: StatusInfo) {
        // From here on each override forwards its arguments to super unchanged; only
        // onUpdateMeeting has logic of its own in this class.
        super.onCreateMeeting(room, info)
    }

    @JNI
    override fun onGetMeetings(rooms: Array<ChimeMeetingRoom>, page: PageInfo, info: StatusInfo) {
        super.onGetMeetings(rooms, page, info)
    }

    @JNI
    override fun onGetMeeting(room: ChimeMeetingRoom, info: StatusInfo) {
        super.onGetMeeting(room, info)
    }

    @JNI
    override fun onDeleteMeeting(info: StatusInfo) {
        super.onDeleteMeeting(info)
    }

    @JNI
    override fun onGetJoinAttempts(
        attempts: Array<ChimeMeetingAttempt>,
        page: PageInfo,
        info: StatusInfo
    ) {
        super.onGetJoinAttempts(attempts, page, info)
    }

    @JNI
    override fun onAssignModerator(room: ChimeMeetingRoom, info: StatusInfo) {
        super.onAssignModerator(room, info)
    }

    @JNI
    override fun onKickAttendee(info: StatusInfo) {
        super.onKickAttendee(info)
    }

    @JNI
    override fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {
        super.onGetAttendees(attendees, info)
    }

    @JNI
    override fun onUpdateAccount(account: ChimeAccount, info: StatusInfo) {
        super.onUpdateAccount(account, info)
    }

    @JNI
    override fun onGetAccount(account: ChimeAccount, info: StatusInfo) {
        super.onGetAccount(account, info)
    }

    @JNI
    override fun onMessageSaveResult(messageId: String, info: StatusInfo) {
        super.onMessageSaveResult(messageId, info)
    }

    @JNI
    override fun onGetMessages(
        messages: Array<ChimeChatMessage>,
        lastEvaluatedKey: String,
        info: StatusInfo
    ) {
        super.onGetMessages(messages, lastEvaluatedKey, info)
    }

    @JNI
    override fun onDownloadComplete(info: StatusInfo) {
        super.onDownloadComplete(info)
    }

    @JNI
    override fun onDownloadProgress(current: Long, total: Long) {
        super.onDownloadProgress(current, total)
    }

    @JNI
    override fun onGetRecordings(recordings: Array<ChimeRecording>, page: PageInfo, info: StatusInfo) {
        super.onGetRecordings(recordings, page, info)
    }

    @JNI
    override fun onGetRecordingStatus(info: StatusInfo, status: RecordingStatus, recordingId: String) {
        super.onGetRecordingStatus(info, status, recordingId)
    }

    @JNI
    override fun onStartRecording(info: StatusInfo, status: RecordingStatus, recordingId: String) {
        super.onStartRecording(info, status, recordingId)
    }

    @JNI
    override fun onStopRecording(info: StatusInfo) {
        super.onStopRecording(info)
    }

    @JNI
    override fun onTerminateMeeting(info: StatusInfo) {
        // A terminate result reaching this object is not treated as an update outcome, and it
        // triggers neither function nor the retry path.
        super.onTerminateMeeting(info)
    }

    @JNI
    override fun onAssignPstnPin(room: ChimeMeetingRoom, info: StatusInfo) {
        super.onAssignPstnPin(room, info)
    }

    @JNI
    override fun onDeletePstnPin(room: ChimeMeetingRoom, info: StatusInfo) {
        super.onDeletePstnPin(room, info)
    }

    @JNI
    override fun onJoinMeeting(
        joinInfo: ChimeJoinMeetingInfo,
        room: ChimeMeetingRoom,
        attendees: Array<ChimeMeetingAttendee>,
        info: StatusInfo
    ) {
        // Like the other delegating overrides, this one passes the join data to the default body
        // untouched.
        super.onJoinMeeting(joinInfo, room, attendees, info)
    }
}
