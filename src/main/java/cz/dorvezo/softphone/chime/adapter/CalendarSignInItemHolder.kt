/*
 * Row holder for the calendar sign-in item; it keeps the item's generated binding, through which
 * the row's views are reached.
 */
package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.ChimeCalendarSignInItemBinding

class CalendarSignInItemHolder(val binding: ChimeCalendarSignInItemBinding) : RecyclerView.ViewHolder(binding.root)
