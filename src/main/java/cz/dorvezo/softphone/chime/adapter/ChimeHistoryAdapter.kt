/*
 * Fills the rows of a list of past meeting attempts, using the shared meeting adapter base for the
 * items and the date format. Each row shows the meeting's name, or its ID when the name is empty,
 * with its formatted creation time below. A join view on the row reports that meeting ID to the
 * listener.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt

class ChimeHistoryAdapter(
    private val context: Context,
    private val listener: ChimeBaseMeetingAdapter.Listener
) : ChimeBaseMeetingAdapter<ChimeMeetingAttempt>(context, listener) {

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
        val binding = ChimeMeetingItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return ChimeBaseMeetingViewHolder(binding)
    }

    override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        val chimeMeetingAttempt = items[position]
        // An attempt with an empty name and ID 123 is shown as "123".
        val callTitle =
            chimeMeetingAttempt.meetingName.ifEmpty { chimeMeetingAttempt.meetingId.toString() }

        // The cast holds because createItemViewHolder always builds holders with a
        // ChimeMeetingItemBinding.
        with(holder.viewBinding as ChimeMeetingItemBinding) {
            mainTextView.text = callTitle
            secondaryTextView.text = dateTimeFormat.format(chimeMeetingAttempt.createdAt.toDate())
            joinMeetingView.setOnClickListener {
                listener.onJoinMeetingClicked(chimeMeetingAttempt.meetingId)
            }
        }
    }
}
