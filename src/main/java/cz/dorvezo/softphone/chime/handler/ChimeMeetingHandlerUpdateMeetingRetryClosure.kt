package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * Handles a failed meeting update: after a version mismatch the meeting is fetched again and the changes are
 * applied to its current version; other failures go to [error].
 */
class ChimeMeetingHandlerUpdateMeetingRetryClosure(
    private val handler: ChimeMeetingHandler,
    private val meetingId: Long,
    private val error: (StatusInfo) -> Unit,
    private val info: StatusInfo,
    private val fieldChanges: Array<FieldChange>,
    private val errorResId: Int,
    private val function: (ChimeMeetingRoom) -> Unit
) : (StatusInfo) -> Unit {
    override fun invoke(status: StatusInfo) {
        if (info.errorCode != ChimeMeetingHandler.VERSION_MISMATCH_ERROR) {
            error(status)
            return
        }
        handler.getMeeting(meetingId) { room, roomInfo ->
            if (roomInfo.success) {
                handler.updateMeeting(meetingId, fieldChanges, room.version, errorResId, error, function)
            } else {
                error(roomInfo)
            }
        }
    }
}
