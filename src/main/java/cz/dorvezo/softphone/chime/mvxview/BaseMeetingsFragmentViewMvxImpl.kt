/*
 * Base list view for meeting items. It inflates a swipe-refresh layout holding a RecyclerView and
 * an empty text, and turns scroll-to-end and pull-to-refresh into listener calls. Subclasses
 * supply the adapter and must call attachAdapter from their own init, because the abstract adapter
 * is not yet set while this init runs. New data always enters through onRefreshed, which stops the
 * spinner, toggles the empty text, refreshes the adapter and tells the scroll listener that
 * loading is complete.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingsListBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.utils.RecyclerViewScrollListener
import cz.dorvezo.softphone.chime.utils.getLayoutManager

/**
 * A swipe-refreshed list of meeting items that asks for the next page when scrolled to its end.
 */
abstract class BaseMeetingsFragmentViewMvxImpl<T, L : BaseMeetingsFragmentViewMvx.Listener>(
    inflater: LayoutInflater,
    container: ViewGroup?,
    private var nextPageAvailable: Boolean,
    emptyTextRes: Int
) : BaseObservableViewMvx<L>(), BaseMeetingsFragmentViewMvx<T>, ChimeBaseMeetingAdapter.Listener {

    protected val binding = ChimeMeetingsListBinding.inflate(inflater, container, false)
    /**
     * Every listener is asked for the next page. onRefreshed calls loadingComplete after each
     * refresh.
     */
    private val scrollListener = RecyclerViewScrollListener {
        listeners.forEach { it.onLoadNextPage() }
    }

    protected abstract val adapter: ChimeBaseMeetingAdapter<T>

    init {
        rootView = binding.root
        binding.emptyView.setText(emptyTextRes)
        binding.listView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
        binding.listView.addOnScrollListener(scrollListener)
        binding.swipeRefreshLayout.setOnRefreshListener {
            listeners.forEach { it.onSwipeRefresh() }
        }
    }

    /**
     * Not called here: a subclass property is still uninitialised during the base class init.
     */
    protected fun attachAdapter() {
        binding.listView.adapter = adapter
    }

    override fun onRefreshed(items: Collection<T>, nextPageAvailable: Boolean) {
        this.nextPageAvailable = nextPageAvailable
        binding.swipeRefreshLayout.isRefreshing = false
        // The empty text shows only when there are no items and no further page. An empty list
        // that still has a page pending keeps the text hidden.
        binding.emptyView.visibility = if (items.isEmpty() && !nextPageAvailable) View.VISIBLE else View.GONE
        adapter.refreshData(items)
        scrollListener.loadingComplete()
    }

    override fun isNextPageAvailable(): Boolean = nextPageAvailable

    override fun onJoinMeetingClicked(meetingId: Long) {
        listeners.forEach { it.onJoinMeetingClicked(meetingId) }
    }
}
