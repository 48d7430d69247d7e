package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the paged Chime lists: while a next page is available, a loading row follows the items.
 */
abstract class ChimeBaseAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * @return the number of items, without the loading row
     */
    abstract fun getSize(): Int

    abstract fun isNextPageAvailable(): Boolean

    /**
     * @return true if the row at the position is the loading row
     */
    protected open fun itemViewCondition(position: Int): Boolean = isNextPageAvailable() && position >= getSize()

    override fun getItemCount() = getSize() + if (isNextPageAvailable()) 1 else 0

    override fun getItemViewType(position: Int) = if (itemViewCondition(position)) VIEW_TYPE_PROGRESS else VIEW_TYPE_ITEM

    interface Listener {
        fun isNextPageAvailable(): Boolean
    }

    companion object {
        const val VIEW_TYPE_PROGRESS = 0
        const val VIEW_TYPE_ITEM = 1
    }
}

/**
 * The number of items, without the loading row.
 */
val ChimeBaseAdapter<*>.size: Int
    get() = getSize()
