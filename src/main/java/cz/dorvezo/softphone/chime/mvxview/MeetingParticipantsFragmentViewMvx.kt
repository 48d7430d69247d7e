/*
 * Participants view contract: the controller pushes the attendee collection, and the view reports
 * cancel, mute-all and per-attendee actions by attendee ID.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.RosterAttendee

interface MeetingParticipantsFragmentViewMvx : ObservableViewMvx<MeetingParticipantsFragmentViewMvx.Listener> {

    /**
     * Also sets the count in the title from the collection's size.
     */
    fun refreshData(participants: Collection<RosterAttendee>)

    interface Listener {
        fun onCancelClicked()

        fun onMuteAllClicked()

        fun onMicClicked(attendeeId: String)

        fun onVideoClicked(attendeeId: String)

        fun onKickAttendeeClicked(attendeeId: String)

        fun onMakeModeratorClicked(attendeeId: String)

        fun onRevokeModeratorClicked(attendeeId: String)
    }
}
