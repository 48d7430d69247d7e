/*
 * Binds moderator rows for the base moderator adapter. Each row shows the moderator's name and a
 * remove button. The button's click passes the moderator's account id to the Listener.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.databinding.RoomModeratorItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingModerator

/**
 * Moderators of a meeting room; each but the current user can be removed.
 */
class RoomModeratorsAdapter(
    private val context: Context,
    private val cloudUserName: String?,
    private val listener: Listener
) : BaseModeratorAdapter<ChimeMeetingModerator>() {

    /**
     * Receives the id of the moderator whose remove button was clicked.
     */
    interface Listener {
        fun onRemoveModerator(userId: String)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseModeratorViewHolder {
        return BaseModeratorViewHolder(RoomModeratorItemBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    override fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int) {
        val moderator = items[position]
        // The cast relies on createItemViewHolder always inflating RoomModeratorItemBinding.
        val viewBinding = holder.viewBinding as RoomModeratorItemBinding
        // An empty display name falls back to the cloud username.
        viewBinding.nameView.text = moderator.displayName.ifEmpty { moderator.cloudUsername }
        // The current user is recognised by cloud username. INVISIBLE keeps the button's space so
        // names stay aligned. With a null cloudUserName no row matches, and every button shows.
        viewBinding.removeView.visibility = if (moderator.cloudUsername == cloudUserName) View.INVISIBLE else View.VISIBLE
        viewBinding.removeView.setOnClickListener { listener.onRemoveModerator(moderator.id) }
    }
}
