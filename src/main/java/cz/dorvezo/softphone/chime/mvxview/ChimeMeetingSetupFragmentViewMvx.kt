/*
 * Contract between the meeting-room setup screen and its controller: the controller pushes the
 * room, a chosen region and a picked date into the view, and the view reports user actions through
 * Listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import java.util.Date

/**
 * The setup of a meeting room: name, password, region, moderators, expiry, dial-in.
 */
interface ChimeMeetingSetupFragmentViewMvx : ObservableViewMvx<ChimeMeetingSetupFragmentViewMvx.Listener> {

    fun onRegionSelected(name: String, value: String)

    fun onRoomUpdate(room: ChimeMeetingRoom)

    fun onDateSelected(date: Date)

    interface Listener {
        // Join and cancel both carry the room's edited fields as a list of FieldChange entries;
        // join also carries the meeting ID.
        fun onJoinClicked(meetingId: Long, fieldChanges: List<FieldChange>)

        fun onDeleteClicked(meetingId: Long): Unit?

        fun onCopyTextClicked(text: String)

        fun onDatePickerClicked()

        fun onRegionPickerClicked()

        fun onShareMeetingClicked(): Unit?

        fun onCancelClicked(fieldChanges: List<FieldChange>)

        fun onAddModerator(cloudUsername: String): Unit?

        fun onAssignPstnPin(meetingId: Long): Unit?

        fun onDeletePstnPin(meetingId: Long): Unit?

        fun onRemoveModerator(userId: String)
    }
}
