/*
 * Shows a paged, scrollable list of items of any type in a bottom sheet and hands the tapped item
 * back to its host. The host is the parent fragment or, failing that, the activity, through
 * DialogInterface. It builds and binds each row and loads further pages. The dialog asks for a
 * page when first shown empty and when the scroll listener calls back. The host answers with
 * refreshList or addItems. The isDataRequested flag links these steps: it blocks repeat requests
 * and makes the adapter append one loading row until data arrives.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding
import cz.dorvezo.gui.softphone.databinding.ListItemPickerBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseAdapter
import cz.dorvezo.softphone.chime.utils.ListItemDecoration
import cz.dorvezo.softphone.chime.utils.RecyclerViewScrollListener
import cz.dorvezo.softphone.chime.utils.getLayoutManager
import cz.dorvezo.softphone.chime.utils.isDialogFragmentShowing

class ListItemPickerDialog<T> : BottomSheetDialogFragment(),
    ClientFragment<ListItemPickerDialog.DialogInterface<T>> {
    /**
     * The parent fragment wins over the activity. The result is null if neither implements the
     * interface, and the callers that apply !! would then throw.
     */
    override fun getParentInterface(): DialogInterface<T>? {
        return parentFragment as? DialogInterface<T>
            ?: activity as? DialogInterface<T>
    }

    interface DialogInterface<T> : ChimeBaseAdapter.Listener {
        fun getItemBinding(context: Context, parent: ViewGroup): ViewBinding
        fun onBindItemHolder(itemHolder: ListItemPickerHolder, item: T)
        fun onItemSelected(item: T)
        fun onRequestNextPage()
    }

    class ListItemPickerHolder(val itemBinding: ViewBinding) :
        RecyclerView.ViewHolder(itemBinding.root)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
    }

    private lateinit var binding: ListItemPickerBinding
    private val items = ArrayList<T>()
    /**
     * Set when a page is requested and cleared by refreshList or addItems. While it is set,
     * requestData returns at once, and the adapter adds the loading row if another page is
     * available.
     */
    private var isDataRequested = false
    /**
     * Kept so that a title given before the view exists is applied in onCreateView.
     */
    private var title: String = ""
    private var adapter: ListItemPickerAdapter? = null
    private var scrollListener: RecyclerViewScrollListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ListItemPickerBinding.inflate(inflater, container, false)

        // Each scroll callback asks for the next page. requestData ignores calls while a request
        // is still pending.
        scrollListener = RecyclerViewScrollListener {
            requestData()
        }
        adapter = ListItemPickerAdapter()
        binding.apply {
            selectionTitle.text = title
            selectionContentListView.addOnScrollListener(scrollListener!!)
            selectionContentListView.layoutManager = getLayoutManager(requireContext(), RecyclerView.VERTICAL)
            selectionContentListView.addItemDecoration(
                ListItemDecoration(
                    top = AndroidUtil.getDimension(R.dimen.chime_selection_picker_item_top_margin)
                )
            )
            selectionContentListView.adapter = adapter
            cancelView.setOnClickListener {
                dismiss()
            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only asks when empty, so a view recreated after data has loaded does not fetch the first
        // page again.
        if (items.isEmpty()) {
            requestData()
        }
    }

    private fun requestData() {
        if (isDataRequested) {
            return
        }
        val parentInterface = getParentInterface()!!
        if (parentInterface.isNextPageAvailable()) {
            // The flag is set before notifying, so itemCount already counts the loading row and
            // itemCount - 1 is its position. For example, with 20 items the count becomes 21 and
            // the row is inserted at 20.
            isDataRequested = true
            // Show the loading row at the end of the list while the next page is fetched
            adapter!!.notifyItemInserted(adapter!!.itemCount - 1)
            getParentInterface()?.onRequestNextPage()
        }
    }

    fun setTitle(title: String) {
        this.title = title
        // The view is updated only while the dialog is showing. Otherwise the stored title is
        // applied when the view is created.
        if (isDialogFragmentShowing(this)) {
            binding.selectionTitle.text = title
        }
    }

    /**
     * Replaces every item. Clearing the flag and marking the scroll listener complete lets the
     * next page be requested. Before the view exists, adapter is null and the items are only
     * stored.
     */
    fun refreshList(items: Collection<T>) {
        isDataRequested = false
        scrollListener?.loadingComplete()
        this.items.clear()
        this.items.addAll(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Works like refreshList but appends, so earlier pages stay in place.
     */
    fun addItems(items: Collection<T>) {
        isDataRequested = false
        scrollListener?.loadingComplete()
        this.items.addAll(items)
        adapter?.notifyDataSetChanged()
    }

    fun hasItems(): Boolean {
        return items.isNotEmpty()
    }

    private inner class ListItemPickerAdapter : ChimeBaseAdapter<ListItemPickerHolder>() {
        override fun getSize(): Int {
            return items.size
        }

        /**
         * For example, with 10 items, a pending request and another page available, the count is
         * 11. The last row is the loading row.
         */
        override fun getItemCount() = getSize() + if (isDataRequested && isNextPageAvailable()) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemPickerHolder {
            if (viewType == ChimeBaseAdapter.VIEW_TYPE_ITEM) {
                val parentInterface = getParentInterface()!!
                val itemBinding = parentInterface.getItemBinding(context!!, parent)
                val itemHolder = ListItemPickerHolder(itemBinding)
                itemHolder.itemView.setOnClickListener {
                    // The position is read at click time rather than bind time because rows can
                    // shift. NO_POSITION, seen during layout changes, is ignored.
                    val position = itemHolder.adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        getParentInterface()!!.onItemSelected(items[position])
                        dismiss()
                    }
                }
                return itemHolder
            }
            // Any other view type gets the loading row layout.
            val itemBinding = ChimeItemProgressBinding.inflate(
                LayoutInflater.from(
                    context
                ), parent, false
            )
            return ListItemPickerHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: ListItemPickerHolder, position: Int) {
            // The loading row has no item behind it. Its position equals items.size, so reading
            // items there would be out of range.
            if (holder.itemBinding is ChimeItemProgressBinding) {
                return
            }
            val parentInterface = getParentInterface()!!
            parentInterface.onBindItemHolder(holder, items[position])
        }

        /**
         * True only for the trailing loading row. For example, with 10 items it is true at
         * position 10 while a request is pending and another page exists.
         */
        override fun itemViewCondition(position: Int): Boolean {
            return isDataRequested && isNextPageAvailable() && position >= getSize()
        }

        override fun isNextPageAvailable(): Boolean {
            val parentInterface = getParentInterface()!!
            return parentInterface.isNextPageAvailable()
        }
    }

    companion object {
        const val TAG = "ListItemPickerDialog"
    }
}
