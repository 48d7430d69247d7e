package cz.dorvezo.softphone.chime.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * List of the items of a meeting room's setup (moderators, dial-in numbers); subclasses make and fill the rows.
 */
abstract class BaseModeratorAdapter<T> : RecyclerView.Adapter<BaseModeratorViewHolder>() {

    protected val items = mutableListOf<T>()

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseModeratorViewHolder

    abstract fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: BaseModeratorViewHolder, position: Int) = bindItemViewHolder(holder, position)

    fun refreshData(newItems: Collection<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
