/*
 * Shows one tappable row per calendar sign-in entry, with a provider logo and a sign-in or
 * sign-out label. refreshData replaces the whole backing list and redraws every row. Tapping a row
 * looks up that row's current position and passes the matching entry to the callback given by the
 * owner.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeCalendarSignInItemBinding
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CalendarSingInData

class CalendarsSignInAdapter(
    private val context: Context,
    private val callback: (calendarData: CalendarSingInData) -> Unit
) : RecyclerView.Adapter<CalendarSignInItemHolder>() {

    /**
     * Only refreshData changes this list, and it always follows the change with a full redraw.
     */
    private val items: MutableList<CalendarSingInData> = mutableListOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarSignInItemHolder {
        with(
            CalendarSignInItemHolder(
                ChimeCalendarSignInItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )
            )
        ) {
            this.binding.root.setOnClickListener {
                // The position is read when the tap happens, not when the row is built. After
                // refreshData, the tap therefore reports the entry now shown in that row. A row
                // with NO_POSITION, for example one that is being removed, is ignored.
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    callback(items[position])
                }
            }
            return this
        }
    }

    override fun onBindViewHolder(holder: CalendarSignInItemHolder, position: Int) {
        val calendarData = items[position]

        when (calendarData.calendarType) {
            CalendarType.GOOGLE -> {
                holder.binding.signInLogo.setImageResource(R.drawable.ic_google_logo)
            }
            CalendarType.OFFICE_365 -> {
                holder.binding.signInLogo.setImageResource(R.drawable.ic_ms_logo)
            }
            else -> { }
        }

        // A signed-in entry offers sign-out and any other entry offers sign-in.
        holder.binding.signInText.text = if (calendarData.isSignedIn) {
            AndroidUtil.getResources().getString(R.string.chime_calendar_sign_out)
        } else {
            AndroidUtil.getResources().getString(R.string.chime_calendar_sign_in)
        }
    }

    fun refreshData(data: Collection<CalendarSingInData>) {
        items.clear()

        // A signed-in Google calendar is not listed
        val newItems = data
            .filter {
                // For example, a signed-in Google entry is dropped. A signed-out Google entry and
                // a signed-in Office 365 entry are both kept.
                !((it.calendarType == CalendarType.GOOGLE) && it.isSignedIn)
            }

        items.addAll(newItems)

        // The list is rebuilt rather than compared item by item, so every row is redrawn.
        notifyDataSetChanged()
    }
}
