/*
 * Handles a batch of newly joined attendees as a suspend function taking the coroutine scope.
 * Recorder-role entries are dropped, and each remaining attendee is added to the meeting model's
 * roster under its roster id. If any ids were collected, the controller is then told about the
 * change, checks for a moderator, updates recording status, may play a join sound and refreshes
 * attendee info, in that order.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole
import kotlinx.coroutines.CoroutineScope

internal class MeetingControllerOnAttendeesJoinedClosure(
    private val attendeeInfo: Array<AttendeeInfo>,
    private val controller: MeetingController,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val joinedRosterAttendeeIds = mutableSetOf<String>()

        // We do not save the recorder into list of attendees
        attendeeInfo.filterNot {
            UserRole.from(it.externalUserId) == UserRole.RECORDER
        }.forEach { attendee ->
            val rosterAttendeeId = RosterAttendee.getAttendeeId(attendee.attendeeId)
            // The display name is looked up in the initial set-up list by raw attendee id and
            // falls back to an empty string when no entry matches.
            val attendeeName = controller.meetingModel.initialSetUp.attendees.find { it.attendeeId == attendee.attendeeId }?.displayName.orEmpty()
            val isSelf = rosterAttendeeId == controller.meetingModel.selfAttendeeId
            // The id is collected even when getOrPut below keeps an existing roster entry, so the
            // added set can list attendees who were already present.
            joinedRosterAttendeeIds += rosterAttendeeId
            // We will not update info about attendees in case they are already in the roster
            controller.meetingModel.currentRoster.getOrPut(rosterAttendeeId) {
                RosterAttendee.create(attendeeName, isSelf, attendee)
            }
        }

        if (joinedRosterAttendeeIds.size > 0) {
            // Update view model
            val attendeesUpdateInfo = AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply {
                added = joinedRosterAttendeeIds
            }
            controller.triggerChangedAttendees(attendeesUpdateInfo)
            controller.checkIfModeratorJoined()
            controller.updateRecordingStatus()
            // The join sound plays only if some joined id differs from self, so a batch holding
            // just the local attendee stays silent.
            if (joinedRosterAttendeeIds.any { it != controller.meetingModel.selfAttendeeId }) {
                controller.meetingSFX.play(MeetingSFX.ATTENDEE_JOINS)
            }

            controller.refreshAttendeesInfo()
        }
    }
}
