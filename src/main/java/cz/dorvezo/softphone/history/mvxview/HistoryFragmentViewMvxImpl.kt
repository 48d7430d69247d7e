/*
 * Builds the event call-history screen on the shared history layout, with pull-to-refresh switched
 * off and a filter popup that feeds the registered listeners. After the base initialize(), the
 * history list is given this object as its listener, and scrolling direction shows or hides a
 * jump-to-start button. The popup offers All, Missed and, unless recording is disabled, Recorded
 * filters drawn from the configured history sources. A choice updates the label and calls each
 * listener's onFilterChanged with the item id. loadStreams forwards to each listener's
 * onLoadStreams, and position queries read from the list and the call-log model.
 */
package cz.dorvezo.softphone.history.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.HistoryListView
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.util.ViewUtil

/**
 * The init block hands this object to the history list as its listener while construction is still
 * running, which this annotation silences.
 */
@Suppress("LeakingThis")
class HistoryFragmentViewMvxImpl(private val inflater: LayoutInflater, container: ViewGroup?, filterTextView: TextView?, private val callLogModel: CallLogModel) :
    BaseHistoryFragmentViewMvxImpl<HistoryFragmentViewMvx.Listener>(FragmentHistoryBinding.inflate(inflater, container, false), filterTextView), HistoryFragmentViewMvx,
    HistoryListView.HistoryViewListener {

    init {
        initialize()
        historyFragmentBinding.historyList.setHistoryViewListener(this)
        // Swipe refresh is disabled and cleared here, so no pull gesture starts a reload on this
        // screen.
        historyFragmentBinding.swipeRefreshLayout.isEnabled = false
        historyFragmentBinding.swipeRefreshLayout.isRefreshing = false
        filterTextView?.run {
            // Unlike the Broadsoft view, the label text is not set here, so the description uses
            // whatever text the label already has.
            contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, text)
            setOnClickListener { view ->
                if (mHistoryAdapter.isEditMode) {
                    return@setOnClickListener
                }
                val popup = PopupMenu(this@HistoryFragmentViewMvxImpl.context, view)
                val historySources = HistoryUtil.getHistorySources().split(",")
                for (historySource in historySources) {
                    val element = historySource.split(":")
                    // Only the part after the first colon of each comma-separated source selects
                    // the filter; filters not handled below are skipped.
                    when (EventHistoryFilter.from(element[1])) {
                        EventHistoryFilter.ALL -> {
                            popup.menu.add(0, EventHistoryFilter.getId(EventHistoryFilter.ALL), 0, R.string.all_calls)
                        }

                        EventHistoryFilter.MISSED -> {
                            popup.menu.add(0, EventHistoryFilter.getId(EventHistoryFilter.MISSED), 0, R.string.missed_calls)
                        }

                        EventHistoryFilter.RECORDED -> {
                            // The Recorded entry is offered only while recording is enabled, and
                            // this is checked each time the popup opens.
                            if (!SoftphoneGuiContext.instance().recordingDisabled.get()) {
                                popup.menu.add(0, EventHistoryFilter.getId(EventHistoryFilter.RECORDED), 0, R.string.recorded_only)
                            }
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

    override fun getAdapterItem(position: Int): Any? {
        // Positions outside 0 until the call-log model's count return null without asking the
        // adapter; for example, with 5 entries, position 5 or -1 gives null.
        return if (position >= 0 && position < callLogModel.count) mHistoryAdapter.getItem(position) else null
    }

    override fun loadStreams() {
        for (listener in listeners) {
            listener.onLoadStreams()
        }
    }

    override fun getFirstVisibleItem(): Int {
        return historyFragmentBinding.historyList.firstVisibleItem
    }

    override fun getVisibleItemCount(): Int {
        return historyFragmentBinding.historyList.visibleItemCount
    }

    override fun createAdapter(): HistoryAdapter {
        return HistoryAdapter(context, inflater, callLogModel, this, false, true)
    }

    override fun onHistoryScrolling(reverse: Boolean) {
        // Scrolling in reverse shows the jump-to-start button and forward scrolling hides it; the
        // isShown checks skip show or hide calls when the button is already in that state.
        if (reverse) {
            if (!historyFragmentBinding.fabToStartHistory.isShown) {
                historyFragmentBinding.fabToStartHistory.show()
            }
        } else {
            if (historyFragmentBinding.fabToStartHistory.isShown) {
                historyFragmentBinding.fabToStartHistory.hide()
            }
        }
    }
}
