/*
 * Shows the meetings the user has joined as a paged list, reusing the base meetings fragment for
 * the view and error handling. The meeting handler returns history pages through
 * onGetHistoryResponse. Each successful page is appended to attempts, and its PageInfo is kept so
 * that loadNextPage asks for the following page number. A swipe refresh clears the list and the
 * paging state and starts again from page 0. The view is updated only while it exists.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeHistoryFragmentViewMvxImpl

/**
 * The meetings the user joined; each can be joined again.
 */
class ChimeHistoryFragment : BaseMeetingsFragment<ChimeMeetingAttempt>() {

    private val attempts = mutableListOf<ChimeMeetingAttempt>()
    /**
     * Stays null until the first successful response, so loadNextPage does nothing before then.
     */
    private var nextPage: PageInfo? = null
    /**
     * Starts true so the view hides the empty text until the first page has arrived.
     */
    private var nextPageAvailable = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewMvx = ChimeHistoryFragmentViewMvxImpl(inflater, container, nextPageAvailable)
        setBaseView(viewMvx)
        viewMvx.registerListener(this)
        return viewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onSwipeRefresh()
    }

    override fun getItems(): List<ChimeMeetingAttempt> = attempts

    override fun getErrorRes(): Int = R.string.chime_meeting_cant_fetch_history

    override fun loadNextPage() {
        val page = nextPage ?: return
        ChimeMeetingHandler.getInstance().loadHistoryNextPage(page.number + 1L, ::onGetHistoryResponse)
    }

    override fun onSwipeRefresh() {
        attempts.clear()
        nextPage = null
        nextPageAvailable = true
        ChimeMeetingHandler.getInstance().getHistory(0, ::onGetHistoryResponse)
    }

    private fun onGetHistoryResponse(result: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, status: StatusInfo) {
        // A failed page leaves attempts and the paging state as they were.
        if (!status.success) {
            handleFailure(status.message)
            return
        }
        attempts.addAll(result)
        nextPage = pageInfo
        // Page numbers count from zero. For example, page 2 of 3 gives 2 < 2, which is false, so
        // no further page is requested.
        nextPageAvailable = pageInfo.number < pageInfo.totalPages - 1
        // A response can arrive after the view is gone. It is still stored, but only pushed to the
        // UI when a view exists.
        if (view != null) {
            onRefreshed(attempts, nextPageAvailable)
        }
    }
}
