/*
 * Shows a list of meeting rooms in two layouts: rooms flagged personal use the personal item
 * layout and all others use the regular one. getItemViewType picks the layout,
 * createItemViewHolder inflates the matching binding, and bindItemViewHolder fills it in by
 * checking which binding the holder carries. Join clicks pass the room id to the listener, while
 * setup, schedule and share clicks pass the row position that was captured at bind time.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.databinding.ChimeMeetingItemBinding
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingPersonalItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

class ChimeMeetingAdapter(private val context: Context, private val listener: Listener) :
  ChimeBaseMeetingAdapter<ChimeMeetingRoom>(context, listener) {
  /**
   * Any view type other than the personal one gets the regular layout, including any type the base
   * class returns.
   */
  override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
    return when (viewType) {
      VIEW_TYPE_PERSONAL_ITEM ->
        ChimeBaseMeetingViewHolder(
          ChimeMeetingPersonalItemBinding.inflate(LayoutInflater.from(context), parent, false),
        )
      else ->
        ChimeBaseMeetingViewHolder(
          ChimeMeetingItemBinding.inflate(LayoutInflater.from(context), parent, false),
        )
    }
  }

  override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
    val meeting = items[position]
    // A room with an empty name shows its id as text instead, so the row is never blank.
    val title = meeting.name.ifEmpty { meeting.id.toString() }

    when (val viewBinding = holder.viewBinding) {
      is ChimeMeetingItemBinding -> {
        viewBinding.mainTextView.text = title
        viewBinding.joinMeetingView.setOnClickListener {
          listener.onJoinMeetingClicked(meeting.id)
        }

        viewBinding.setupMeetingView.setOnClickListener {
          listener.onMeetingSetupClicked(position)
        }

        viewBinding.scheduleMeetingView.setOnClickListener {
          listener.onMeetingScheduleClicked(position)
        }

        viewBinding.shareMeetingView.setOnClickListener {
          listener.onShareMeetingClicked(position)
        }

        // Regular rows always hide the secondary line and show the right container. These are set
        // on every bind, so a recycled holder never keeps an earlier state.
        viewBinding.secondaryTextView.visibility = View.GONE
        viewBinding.rightContainerView.visibility = View.VISIBLE
      }
      is ChimeMeetingPersonalItemBinding -> {
        viewBinding.titleTextView.text = title

        viewBinding.joinMeetingView.setOnClickListener {
          listener.onJoinMeetingClicked(meeting.id)
        }

        viewBinding.setupMeetingView.setOnClickListener {
          listener.onMeetingSetupClicked(position)
        }

        viewBinding.scheduleMeetingView.setOnClickListener {
          listener.onMeetingScheduleClicked(position)
        }

        viewBinding.shareMeetingView.setOnClickListener {
          listener.onShareMeetingClicked(position)
        }
      }
    }
  }

  /**
   * The position < size check comes first, so positions past the room list never index items and
   * fall back to the base type.
   */
  override fun getItemViewType(position: Int) =
    when {
      position < size && items[position].personal -> VIEW_TYPE_PERSONAL_ITEM
      else -> super.getItemViewType(position)
    }

  interface Listener : ChimeBaseMeetingAdapter.Listener {
    fun onMeetingSetupClicked(position: Int)

    fun onMeetingScheduleClicked(position: Int)

    fun onShareMeetingClicked(position: Int)
  }

  companion object {
    const val VIEW_TYPE_PERSONAL_ITEM = 2
  }
}
