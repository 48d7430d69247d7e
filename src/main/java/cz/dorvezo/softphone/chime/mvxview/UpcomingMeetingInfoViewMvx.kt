/*
 * View contract for the upcoming-meeting screen: it shows a calendar event's details, and
 * listeners hear share-info and cancel clicks.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

interface UpcomingMeetingInfoViewMvx : ObservableViewMvx<UpcomingMeetingInfoViewMvx.Listener> {

    interface Listener {
        fun onShareMeetingInfoClicked()

        fun onCancelClicked()
    }

    fun showEventInfo(event: ChimeCalendarEvent)
}
