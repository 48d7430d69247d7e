/*
 * Shows a fixed row of meeting durations in minutes and highlights the selected one. A tap reports
 * the tapped duration through callback but does not change the highlight itself. The caller must
 * pass the new value back through updateSelectedDuration, which rebinds every row so both the old
 * and new highlight are redrawn.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MeetingDurationItemBinding

class MeetingDurationsAdapter(
  val context: Context,
  val callback: (duration: Int) -> Unit) :
  RecyclerView.Adapter<MeetingDurationsAdapter.DurationsHolder>() {
  private val durations = mutableListOf(15, 30, 45, 60, 90)
  /**
   * 30 is selected until updateSelectedDuration is called. If a value is not in durations, such as
   * 20, no row is highlighted.
   */
  private var selectedDuration = 30

  fun updateSelectedDuration(duration: Int) {
    selectedDuration = duration
    // Rebinds all five rows rather than tracking the previously selected index.
    notifyItemRangeChanged(0, itemCount)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationsHolder {
    return DurationsHolder(MeetingDurationItemBinding.inflate(LayoutInflater.from(context), parent, false))
  }

  override fun getItemCount() = durations.size

  override fun onBindViewHolder(holder: DurationsHolder, position: Int) {
    val binding = holder.itemBinding as MeetingDurationItemBinding
    val duration = durations[position]

    binding.durationValue.text =
      AndroidUtil.getResources().getString(R.string.chime_meeting_time_mins, duration)
    binding.root.background =
      if (duration == selectedDuration) {
        AndroidUtil.getDrawable(R.drawable.chime_meeting_duration_item_selected_bg)
      } else {
        AndroidUtil.getDrawable(R.drawable.chime_meeting_duration_item_bg)
      }
  }

  inner class DurationsHolder(val itemBinding: ViewBinding) :
    RecyclerView.ViewHolder(itemBinding.root) {
    init {
      // The position is read when the tap happens, not when the holder is built, so a reused
      // holder reports the duration it currently shows. The inner class is what gives it access to
      // durations.
      itemView.setOnClickListener { callback.invoke(durations[adapterPosition]) }
    }
  }
}
