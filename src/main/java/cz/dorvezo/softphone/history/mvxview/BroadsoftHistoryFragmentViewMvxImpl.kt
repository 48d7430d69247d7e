/*
 * Builds the Broadsoft call-history screen from an inflated history layout, wiring pull-to-refresh
 * and a filter popup to the registered listeners. The init block first calls the base
 * initialize(), then attaches the swipe handler. When a filter label is supplied, it shows the
 * title-cased ALL filter and opens a popup of filters on tap. Picking an item updates the label
 * and passes the item id to each listener's onFilterChanged. The swipe spinner is switched on by
 * showLoadInProgress and cleared by refreshData or showLoadInProgress(false).
 */
package cz.dorvezo.softphone.history.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.BroadsoftHistoryFilter
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.util.ViewUtil

/**
 * The binding is inflated with attachToParent false, so container only supplies layout parameters;
 * the base class receives the binding and the optional filter label.
 */
class BroadsoftHistoryFragmentViewMvxImpl(private val inflater: LayoutInflater, container: ViewGroup?, filterTextView: TextView?, private val callLogModel: CallLogModel) : BaseHistoryFragmentViewMvxImpl<BroadsoftHistoryFragmentViewMvx.Listener>(FragmentHistoryBinding.inflate(inflater, container, false), filterTextView), BroadsoftHistoryFragmentViewMvx {

    init {
        initialize()

        // A pull gesture only notifies listeners; the spinner stays on until refreshData or
        // showLoadInProgress(false) clears it.
        historyFragmentBinding.swipeRefreshLayout.setOnRefreshListener {
            for (listener in listeners) {
                listener.onSwipeRefresh()
            }
        }

        filterTextView?.run {
            text = BroadsoftHistoryFilter.ALL.filter.replaceFirstChar { it.titlecase() }
            contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, text)
            setOnClickListener { view ->
                if (mHistoryAdapter.isEditMode) {
                    return@setOnClickListener
                }
                val popup = PopupMenu(this@BroadsoftHistoryFragmentViewMvxImpl.context, view)
                val sources = HistoryUtil.getHistorySources()
                // Each comma-separated source is split on colons, and only the part after the
                // first colon picks the filter; filters other than the four handled below are left
                // out of the menu. The menu item id comes from BroadsoftHistoryFilter.getId, and
                // that id is what listeners later receive.
                val historySources = sources.split(",")
                for (historySource in historySources) {
                    val element = historySource.split(":")
                    val filter = BroadsoftHistoryFilter.from(element[1])
                    when (filter) {
                        BroadsoftHistoryFilter.ALL -> {
                            popup.menu.add(0, BroadsoftHistoryFilter.getId(filter), 0, filter.filter.replaceFirstChar { it.titlecase() })
                        }

                        BroadsoftHistoryFilter.MISSED -> {
                            popup.menu.add(0, BroadsoftHistoryFilter.getId(filter), 0, filter.filter.replaceFirstChar { it.titlecase() })
                        }

                        BroadsoftHistoryFilter.RECEIVED -> {
                            popup.menu.add(0, BroadsoftHistoryFilter.getId(filter), 0, filter.filter.replaceFirstChar { it.titlecase() })
                        }

                        BroadsoftHistoryFilter.PLACED -> {
                            popup.menu.add(0, BroadsoftHistoryFilter.getId(filter), 0, filter.filter.replaceFirstChar { it.titlecase() })
                        }

                        else -> continue
                    }


                }
                popup.setOnMenuItemClickListener { item ->
                    text = item.title
                    for (listener in listeners) {
                        listener.onFilterChanged(item.itemId)
                    }
                    contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, text)
                    true
                }
                ViewUtil.API.applyFontToMenu(popup.menu, true)
                popup.show()
            }
        }
    }

    override fun refreshData() {
        // Stops the pull-to-refresh spinner before the base refresh, so a pull-triggered reload
        // does not leave it spinning.
        if (historyFragmentBinding.swipeRefreshLayout.isRefreshing) {
            historyFragmentBinding.swipeRefreshLayout.isRefreshing = false
        }
        super.refreshData()
    }

    override fun createAdapter() = HistoryAdapter(context, inflater, callLogModel, this, true, false)

    override fun showLoadInProgress(inProgress: Boolean) {
        super.showLoadInProgress(inProgress)
        with(historyFragmentBinding) {
            swipeRefreshLayout.isRefreshing = inProgress
            // INVISIBLE rather than GONE keeps the list's space in the layout while loading.
            historyList.visibility = if (inProgress) View.INVISIBLE else View.VISIBLE
        }
    }
}
