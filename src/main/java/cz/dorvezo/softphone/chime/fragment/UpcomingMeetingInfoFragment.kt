/*
 * Shows one calendar event in a bottom sheet. The event arrives as a parcelable argument read in
 * onCreate, and the view layer built in onCreateView shows it once the view exists. Clicks come
 * back through the view's listener. A share click sends the event's meeting id, parsed as a
 * number, to the parent found through getParentInterface.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.mvxview.UpcomingMeetingInfoViewMvx
import cz.dorvezo.softphone.chime.mvxview.UpcomingMeetingInfoViewMvxImpl

class UpcomingMeetingInfoFragment : BottomSheetDialogFragment(),
    UpcomingMeetingInfoViewMvx.Listener,
    ClientFragment<UpcomingMeetingInfoFragment.FragmentInterface> {

    private var event: ChimeCalendarEvent? = null
    private lateinit var viewMvx: UpcomingMeetingInfoViewMvx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        event = getArguments()?.getParcelable(CALENDAR_EVENT)

        // Without an event, the sheet asks to close itself but onCreate still runs to the end, so
        // the later steps must cope with a null event.
        if (event == null) {
            dismiss()
        }
        setStyle(0, R.style.ChimeBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewMvx = UpcomingMeetingInfoViewMvxImpl(inflater, container)
        viewMvx.registerListener(this)
        return viewMvx.getRootView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        event?.let { ev ->
            viewMvx.showEventInfo(ev)
        }
    }

    override fun getParentInterface(): FragmentInterface? {
        return getParentInterface(FragmentInterface::class.java, this)
    }

    override fun onShareMeetingInfoClicked() {
        // A missing event or id, or an id that is not a whole number such as "abc", ends the
        // handler silently; "123" reaches the parent as 123L.
        val meetingId = event?.meetingId?.toLongOrNull() ?: return
        getParentInterface()?.onShareMeetingInfoClicked(meetingId)
    }

    override fun onCancelClicked() {
        dismiss()
    }

    interface FragmentInterface {
        fun onShareMeetingInfoClicked(meetingId: Long)
    }

    companion object {
        const val TAG = "UpcomingEventInfoFragment"

        const val CALENDAR_EVENT = "calendar_event"
    }
}
