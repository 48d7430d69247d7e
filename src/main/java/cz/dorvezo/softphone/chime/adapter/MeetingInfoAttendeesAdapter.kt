/*
 * Copies the invitees in refreshList and binds one row per invitee. When an invitee has no name,
 * the e-mail moves into the name line and the separate e-mail line is hidden.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.MeetingInfoAttendeeItemBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarAttendee

/**
 * Invitees of an upcoming calendar meeting: name, and the e-mail address when it says more than the name.
 */
class MeetingInfoAttendeesAdapter(private val context: Context) :
    RecyclerView.Adapter<MeetingInfoAttendeesAdapter.AttendeeHolder>() {

    class AttendeeHolder(val binding: MeetingInfoAttendeeItemBinding) : RecyclerView.ViewHolder(binding.root)

    private val attendees = mutableListOf<ChimeCalendarAttendee>()

    override fun getItemCount() = attendees.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AttendeeHolder(MeetingInfoAttendeeItemBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: AttendeeHolder, position: Int) {
        val attendee = attendees[position]
        val name = attendee.name
        // A null or empty name falls back to the e-mail, so the name line is never blank.
        holder.binding.nameView.text = if (name.isNullOrEmpty()) attendee.email else name
        holder.binding.emailView.text = attendee.email
        // The e-mail line is hidden when it already fills the name line, so the address never
        // shows twice.
        holder.binding.emailView.visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Replaces every invitee and rebinds all rows.
     */
    fun refreshList(newAttendees: List<ChimeCalendarAttendee>) {
        attendees.clear()
        attendees.addAll(newAttendees)
        notifyDataSetChanged()
    }
}
