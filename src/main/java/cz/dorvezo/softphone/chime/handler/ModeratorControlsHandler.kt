/*
 * Handles moderator actions in a meeting. Mute, camera and kick requests go out as data messages
 * through the meeting controller's data message handler. Assigning or unassigning a moderator
 * takes the room's current moderator ids and builds a new JSON array with a callable closure
 * object. That array is sent as a "moderators" field change through ChimeMeetingHandler. Only the
 * success callback updates local state and broadcasts the permission change.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.Json
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.utils.convertModeratorsToJson

class ModeratorControlsHandler(
    private val meetingController: MeetingController,
    private val onError: (StatusInfo) -> Unit,
    private val progressDialog: (Boolean) -> Unit
) {

    fun assignModerator(meetingRoom: ChimeMeetingRoom?, attendeeId: String) {
        updateModerators(meetingRoom, attendeeId, ModeratorControlsHandlerAssignModeratorClosure(this))
    }

    fun unAssignModerator(meetingRoom: ChimeMeetingRoom?, attendeeId: String) {
        updateModerators(meetingRoom, attendeeId, ModeratorControlsHandlerUnAssignModeratorClosure(this))
    }

    fun muteAll() {
        meetingController.dataMessageHandler.sendToggleMicMessage()
    }

    fun mute(attendeeId: String) {
        meetingController.dataMessageHandler.sendToggleMicMessage(attendeeId)
    }

    fun disableCamera(attendeeId: String) {
        meetingController.dataMessageHandler.sendToggleVideoMessage(attendeeId)
    }

    fun kickAttendee(attendeeId: String) {
        // The data message goes to the other participants first, then the meeting handler is asked
        // to remove the attendee from this meeting id.
        meetingController.dataMessageHandler.sendKickAttendeeMessage(attendeeId)
        ChimeMeetingHandler.getInstance()
            .kickAttendee(attendeeId, meetingController.meetingId, ModeratorControlsHandlerKickAttendeeClosure)
    }

    private fun updateModerators(
        meetingRoom: ChimeMeetingRoom?,
        attendeeId: String,
        getModeratorsJsonArray: (Array<String>, String) -> Json.Array
    ) {
        // Does nothing, with no error and no progress dialog, when the attendee is unknown or the
        // room is null.
        val attendee = meetingController.getAttendeeById(attendeeId)
        attendee?.let {
            meetingRoom?.let {
                val currentModerators =
                    meetingRoom.moderators.map { it.id }.toTypedArray()
                // Room moderators are matched by user id, so the attendee's userId is added or
                // removed, not attendeeId.
                val json = getModeratorsJsonArray(currentModerators, attendee.userId)
                val fieldChanges =
                    arrayOf(FieldChange("moderators", Json(json)))
                updateMeeting(attendeeId, meetingRoom, fieldChanges)
            }
        }
    }

    /**
     * Appends without a duplicate check: ["a","b"] plus "b" gives ["a","b","b"].
     */
    internal fun addModerator(moderators: Array<String>, userId: String): Json.Array {
        val array = Json.Array()
        moderators.forEach {
            array.add(it)
        }
        array.add(userId)
        return array
    }

    /**
     * Drops every occurrence of userId; if it is absent, the result is an unchanged copy.
     */
    internal fun removeModerator(moderators: Array<String>, userId: String): Json.Array {
        val array = Json.Array()
        moderators.filter { it != userId }.forEach {
            array.add(it)
        }
        return array
    }

    private fun updateMeeting(
        attendeeId: String,
        meetingRoom: ChimeMeetingRoom,
        fieldChanges: Array<FieldChange>
    ) {
        // The dialog is hidden in the success callback, which receives the updated room.
        progressDialog(true)
        ChimeMeetingHandler.getInstance()
            .updateMeeting(
                meetingRoom.id,
                fieldChanges,
                meetingRoom.version,
                -1,
                onError
            ) {
                progressDialog(false)
                meetingController.updateMeetingRoom(it)
                // Both assign and unassign end here, because the role change is a toggle keyed by
                // attendeeId.
                meetingController.toggleModeratorRole(attendeeId)
                // Broadcasts the server-returned moderators, not the locally built array.
                meetingController.dataMessageHandler.sendPermissionChangedMessage(convertModeratorsToJson(it.moderators))
            }
    }
}
