/*
 * Keeps a meeting participant row's binding so that adapters can fill its views.
 */
package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.MeetingParticipantItemBinding

class MeetingParticipantItemHolder(val participantBinding: MeetingParticipantItemBinding) :
    RecyclerView.ViewHolder(participantBinding.root)
