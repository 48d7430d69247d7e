/*
 * Builds the Chime home screen from ChimeHomeBinding and forwards its buttons to the listeners.
 * The meeting id field is submitted by the Join button, the keyboard Go action or an Enter key
 * press, all through onJoinMeetingClicked. Upcoming calendar events are listed by an inner adapter
 * whose rows report to the same listeners. The screen starts with scheduling disabled and an empty
 * upcoming list, so the host has to call enableScheduleMeeting and showUpcomingMeetings to change
 * that.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeHomeBinding
import cz.dorvezo.gui.softphone.databinding.ChimeUpcomingMeetingItemBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.utils.getLayoutManager

class ChimeHomeFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<ChimeHomeFragmentViewMvx.Listener>(), ChimeHomeFragmentViewMvx {

    private val binding = ChimeHomeBinding.inflate(inflater, container, false)
    private val upcomingAdapter = UpcomingMeetingsAdapter()

    init {
        rootView = binding.root
        binding.joinMeetingButton.setOnClickListener { onJoinMeetingClicked() }
        // Only Go, or Enter on key down, submits, so a key's down and up events do not submit
        // twice. Any other action returns false and is left to the default handling.
        binding.meetingIdEditText.setOnEditorActionListener { _, actionId, event ->
            val go = actionId == EditorInfo.IME_ACTION_GO ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (go) onJoinMeetingClicked()
            go
        }
        binding.personalMeetingButton.setOnClickListener {
            listeners.forEach { it.onPersonalMeetingClicked() }
        }
        binding.sharePersonalMeetingButton.setOnClickListener {
            listeners.forEach { it.onSharePersonalMeetingClicked() }
        }
        binding.newMeetingButton.setOnClickListener {
            listeners.forEach { it.onCreateMeetingSetupClicked() }
        }
        binding.scheduleMeetingButton.setOnClickListener {
            listeners.forEach { it.onMeetingScheduleClicked() }
        }
        binding.upcomingMeetingsListView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
        binding.upcomingMeetingsListView.isNestedScrollingEnabled = false
        binding.upcomingMeetingsListView.adapter = upcomingAdapter
        // Scheduling starts disabled until the host enables it.
        enableScheduleMeeting(false)
        // Shows the no-upcoming-meetings text until events arrive.
        showUpcomingMeetings(emptyList())
    }

    override fun showUpcomingMeetings(events: List<ChimeCalendarEvent>) {
        upcomingAdapter.events = events
        // Shown only when the list is empty.
        binding.noUpcomingMeetingsView.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun enableScheduleMeeting(enable: Boolean) {
        binding.scheduleMeetingButton.isEnabled = enable
        // A disabled button also dims to 30% opacity, so its state is visible.
        binding.scheduleMeetingButton.alpha = if (enable) 1f else 0.3f
    }

    override fun onMeetingJoined() {
        // Clears only the typed id. The upcoming list is unchanged.
        binding.meetingIdEditText.text.clear()
    }

    private fun onJoinMeetingClicked() {
        // Surrounding spaces are trimmed, but a blank id is still forwarded, so listeners must
        // handle empty input.
        val meetingId = binding.meetingIdEditText.text.toString().trim()
        listeners.forEach { it.onJoinMeetingClicked(meetingId) }
    }

    private inner class UpcomingMeetingsAdapter : RecyclerView.Adapter<UpcomingMeetingHolder>() {

        var events: List<ChimeCalendarEvent> = emptyList()
            set(value) {
                field = value
                // Each new list rebinds every row.
                notifyDataSetChanged()
            }

        override fun getItemCount() = events.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UpcomingMeetingHolder(
            ChimeUpcomingMeetingItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

        override fun onBindViewHolder(holder: UpcomingMeetingHolder, position: Int) {
            val event = events[position]
            with(holder.binding) {
                // The title falls back to the meeting id, then to an empty string.
                titleTextView.text = event.title ?: event.meetingId ?: ""
                // Shows the weekday, the date and the start–end times as one range formatted for
                // the device's locale.
                timeTextView.text = DateUtils.formatDateRange(
                    root.context,
                    event.eventStartDate.time,
                    event.eventEndDate.time,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY
                )
                // Click handlers are set on each bind, so each one captures the event shown in
                // that row.
                root.setOnClickListener {
                    listeners.forEach { it.onUpcomingMeetingInfoClicked(event) }
                }
                joinMeetingView.setOnClickListener {
                    // Joins by meeting id when the event has one, otherwise by its meeting link.
                    listeners.forEach { it.onJoinMeetingClicked(event.meetingId ?: event.meetingLink) }
                }
            }
        }
    }

    private class UpcomingMeetingHolder(val binding: ChimeUpcomingMeetingItemBinding) :
        RecyclerView.ViewHolder(binding.root)
}
