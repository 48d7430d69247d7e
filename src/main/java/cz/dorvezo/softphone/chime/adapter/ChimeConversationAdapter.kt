/*
 * Copies the meeting's messages in refreshData and shows them as rows, adding one progress row at
 * position 0 only while the list is non-empty and the listener reports another page. Every count,
 * view type and bind asks hasProgressRow again, so the one-row offset between adapter positions
 * and the message list is worked out fresh on each call. Progress rows are inflated but never
 * bound. Message rows take the sender's name from getAttendeeName and fall back to the name stored
 * in the message.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.gui.softphone.databinding.ChimeConversationItemBinding
import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.MessageStatus

/**
 * Chat messages of a meeting, oldest first; while older messages can be loaded, a progress row heads the list.
 */
class ChimeConversationAdapter(
    private val context: Context,
    private val getAttendeeName: (String) -> String?,
    private val listener: ChimeBaseAdapter.Listener
) : RecyclerView.Adapter<ChimeConversationAdapter.MessageHolder>() {

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_PROGRESS = 0
        private const val VIEW_TYPE_MESSAGE = 1
    }

    class MessageHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    private val messages = mutableListOf<ChimeChatMessage>()
    private val timeFormat = DateFormat.getTimeFormat(context)

    /**
     * An empty list never gets a progress row, even when the listener reports that more pages
     * exist.
     */
    private fun hasProgressRow() = messages.isNotEmpty() && listener.isNextPageAvailable()

    /**
     * For example, 5 messages with a next page available give 6 items; without one, 5.
     */
    override fun getItemCount() = messages.size + if (hasProgressRow()) 1 else 0

    override fun getItemViewType(position: Int) =
        if (position == 0 && hasProgressRow()) VIEW_TYPE_PROGRESS else VIEW_TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val inflater = LayoutInflater.from(context)
        return MessageHolder(
            if (viewType == VIEW_TYPE_PROGRESS) ChimeItemProgressBinding.inflate(inflater, parent, false)
            else ChimeConversationItemBinding.inflate(inflater, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        // Progress rows have nothing to fill in, so a binding that is not a message item ends the
        // bind here.
        val binding = holder.binding as? ChimeConversationItemBinding ?: return
        // With a progress row, position 1 maps to messages[0]; without one, positions map one to
        // one.
        val message = messages[position - if (hasProgressRow()) 1 else 0]
        binding.senderView.text = getAttendeeName(message.senderAccountId) ?: message.displayName
        // DateFormat.getTimeFormat follows the device's 12 or 24 hour setting.
        binding.timeView.text = timeFormat.format(message.createdAt.toDate())
        binding.messageView.text = message.content
        // The failure indicator shows only for FAILED messages and is GONE for any other status,
        // so recycled rows do not keep it.
        binding.statusView.visibility = if (message.status == MessageStatus.FAILED.value) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the whole list and rebinds every row, the progress row included.
     */
    fun refreshData(chatMessages: List<ChimeChatMessage>) {
        messages.clear()
        messages.addAll(chatMessages)
        notifyDataSetChanged()
    }
}
