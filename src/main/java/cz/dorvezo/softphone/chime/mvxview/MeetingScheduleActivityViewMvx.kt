/*
 * Declares the view contract of the meeting-scheduling screen. A presenter pushes the schedule or
 * confirmation step, success, loading and conflicting or close-together calendar events into it,
 * and listeners hear the complete and show-in-calendar clicks.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData

interface MeetingScheduleActivityViewMvx : ObservableViewMvx<MeetingScheduleActivityViewMvx.Listener> {

    interface Listener {
        fun onCompleteClicked()

        fun onShowEventInCalendarClicked()
    }

    fun showMeetingSchedule(meetingData: ChimeScheduleMeetingData)

    fun showMeetingConfirmation(meetingData: ChimeScheduleMeetingData)

    fun showSuccess()

    fun showLoading(loading: Boolean)

    fun showConflicts(conflictEvents: List<ChimeCalendarEvent>, closeTogetherEvents: List<ChimeCalendarEvent>)
}
