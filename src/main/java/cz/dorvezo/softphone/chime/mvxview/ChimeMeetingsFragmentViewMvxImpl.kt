/*
 * Meetings-list view for Chime rooms: it builds a ChimeMeetingAdapter with itself as the adapter's
 * listener and passes each row's setup, schedule and share taps, with the row position, to every
 * registered listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeMeetingAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

class ChimeMeetingsFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    nextPageAvailable: Boolean
) : BaseMeetingsFragmentViewMvxImpl<ChimeMeetingRoom, ChimeMeetingsFragmentViewMvx.Listener>(
    inflater, container, nextPageAvailable, R.string.chime_meetings_empty
), ChimeMeetingsFragmentViewMvx, ChimeMeetingAdapter.Listener {

    override val adapter: ChimeBaseMeetingAdapter<ChimeMeetingRoom> = ChimeMeetingAdapter(context, this)

    /**
     * Kotlin runs the base constructor first and then property initializers and init blocks in
     * order, so adapter is already assigned when attachAdapter runs here.
     */
    init {
        attachAdapter()
    }

    override fun onMeetingSetupClicked(position: Int) {
        listeners.forEach { it.onMeetingSetupClicked(position) }
    }

    override fun onMeetingScheduleClicked(position: Int) {
        listeners.forEach { it.onMeetingScheduleClicked(position) }
    }

    override fun onShareMeetingClicked(position: Int) {
        listeners.forEach { it.onShareMeetingClicked(position) }
    }
}
