/*
 * Holds the items of a paged meeting list and asks the listener whether a next page exists. While
 * one does, a progress row follows the items. Progress rows are inflated here and recognised by
 * their binding type. Every other row is created and bound by the subclass, which also gets the
 * shared date format.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Base of the lists of meetings, join attempts and recordings; each row can join its meeting.
 */
abstract class ChimeBaseMeetingAdapter<T>(
    private val context: Context,
    private val listener: Listener,
    dateFormat: String? = null
) : ChimeBaseAdapter<ChimeBaseMeetingViewHolder>() {

    protected val items = mutableListOf<T>()
    /**
     * A given pattern is formatted in the device locale. Without a pattern, the locale's default
     * medium date with short time is used.
     */
    protected val dateTimeFormat: DateFormat = dateFormat?.let { SimpleDateFormat(it, Locale.getDefault()) }
        ?: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    protected abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder

    protected abstract fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int)

    /**
     * Replaces all items and redraws the whole list. Whether a progress row is shown depends on
     * the listener's answer at each count.
     */
    fun refreshData(data: Collection<T>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun getSize() = items.size

    override fun isNextPageAvailable() = listener.isNextPageAvailable()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder =
        if (viewType == VIEW_TYPE_PROGRESS) {
            ChimeBaseMeetingViewHolder(ChimeItemProgressBinding.inflate(LayoutInflater.from(context), parent, false))
        } else {
            createItemViewHolder(parent, viewType)
        }

    override fun onBindViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        // Progress rows have nothing to bind, so they are recognised and skipped by their binding
        // type rather than by their position.
        if (holder.viewBinding !is ChimeItemProgressBinding) {
            bindItemViewHolder(holder, position)
        }
    }

    interface Listener : ChimeBaseAdapter.Listener {
        fun onJoinMeetingClicked(meetingId: Long)
    }
}
