/*
 * View contract for the Chime home screen. It covers joining by id, personal and new meetings,
 * scheduling, and the list of upcoming calendar meetings. onMeetingJoined lets the host reset the
 * input after a join.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

interface ChimeHomeFragmentViewMvx : ObservableViewMvx<ChimeHomeFragmentViewMvx.Listener> {

    fun showUpcomingMeetings(events: List<ChimeCalendarEvent>)

    fun enableScheduleMeeting(enable: Boolean)

    fun onMeetingJoined()

    interface Listener {
        // meetingId is the text as typed, trimmed, or an upcoming event's id or link.
        fun onJoinMeetingClicked(meetingId: String)

        fun onPersonalMeetingClicked()

        fun onSharePersonalMeetingClicked()

        fun onCreateMeetingSetupClicked()

        fun onMeetingScheduleClicked()

        fun onUpcomingMeetingInfoClicked(event: ChimeCalendarEvent)
    }
}
