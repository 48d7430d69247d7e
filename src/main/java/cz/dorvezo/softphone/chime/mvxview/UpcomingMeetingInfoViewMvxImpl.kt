/*
 * Shows the details of one calendar event: its title, its description, and its attendees in a
 * vertical list. Share and cancel clicks are passed on to every registered listener. The attendee
 * adapter is created once in init and refreshed on each call to showEventInfo.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeUpcomingMeetingInfoBinding
import cz.dorvezo.softphone.chime.adapter.MeetingInfoAttendeesAdapter
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

class UpcomingMeetingInfoViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<UpcomingMeetingInfoViewMvx.Listener>(),
    UpcomingMeetingInfoViewMvx {

    private val binding: ChimeUpcomingMeetingInfoBinding =
        ChimeUpcomingMeetingInfoBinding.inflate(inflater, container, false)

    init {
        rootView = binding.root
        // showEventInfo casts the list's adapter back to this type, so this adapter must stay
        // installed.
        binding.upcomingMeetingAttendeesView.adapter = MeetingInfoAttendeesAdapter(rootView.context)
        binding.upcomingMeetingAttendeesView.layoutManager = LinearLayoutManager(rootView.context)
        binding.shareView.setOnClickListener {
            listeners.forEach {
                it.onShareMeetingInfoClicked()
            }
        }
        binding.cancelView.setOnClickListener {
            listeners.forEach {
                it.onCancelClicked()
            }
        }
    }

    override fun showEventInfo(event: ChimeCalendarEvent) {
        binding.upcomingMeetingInfoTitle.text = event.title
        binding.upcomingMeetingInfoText.text = event.userDescription
        // A null or empty attendee list hides the whole attendees section. Otherwise the list is
        // refreshed and the section is shown again, which undoes an earlier hide.
        val noAttendees = event.attendees.isNullOrEmpty()
        if (noAttendees) {
            binding.upcomingMeetingInfoAttendeesLayout.visibility = View.GONE
        } else if (!noAttendees) {
            (binding.upcomingMeetingAttendeesView.adapter as MeetingInfoAttendeesAdapter)
                .refreshList(event.attendees!!)
            binding.upcomingMeetingInfoAttendeesLayout.visibility = View.VISIBLE
        }
    }

}
