/*
 * The callbacks the Chime screens send up to their host. They cover joining, creating, setting up,
 * scheduling, sharing, updating and deleting meetings, adding moderators, assigning and deleting
 * PSTN PINs, updating the account and showing progress. Cancel comes from OnCancelListener.
 */
package cz.dorvezo.softphone.chime.interfaces

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange

/**
 * What the Chime screens ask of their parent: joining, creating, changing and sharing meetings and the account.
 */
interface MeetingActionInterface : OnCancelListener {
    fun onJoinMeeting(meetingId: Long)

    fun onMeetingCreated(meetingData: ChimeMeetingRoom)

    fun onMeetingSetup(meetingData: ChimeMeetingRoom)

    fun onMeetingSchedule(meetingData: ChimeMeetingRoom?)

    fun onShareMeetingClicked(meetingData: ChimeMeetingRoom)

    /**
     * commands lists the field changes to apply, tagged with the version they were made against.
     */
    fun onMeetingUpdateRequest(meetingId: Long, version: Long, commands: List<FieldChange>, isFresh: Boolean = false)

    fun onDeleteMeetingRequest(meetingId: Long)

    fun onAddModeratorRequest(meetingId: Long, cloudUserName: String)

    fun onAssignPstnPinRequest(meetingId: Long)

    fun onDeletePstnPinRequest(meetingId: Long)

    fun onAccountUpdateRequest(accountId: String, version: Long, commands: List<FieldChange>)

    fun onShowProgressDialog(shouldShow: Boolean = false)
}
