/*
 * Keeps the recordings fetched so far in one list and requests pages from ChimeMeetingHandler,
 * starting at page 0. A successful response appends its items, remembers its page info and tells
 * listeners whether another page exists. A failed response only reports its message.
 * loadRecordings replays the cached list when it is not empty, and refreshRecordings clears
 * everything and fetches page 0 again.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

/**
 * Loads the user's recordings page by page.
 */
class ChimeRecordingsFragmentPresenter : BaseObservablePresenterMvx<ChimeRecordingsFragmentPresenter.Listener>() {

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private val recordings = mutableListOf<ChimeRecording>()
    private var nextPageInfo: PageInfo? = null
    private var nextPageAvailable = true

    /**
     * Returns the live list itself, the same instance that listeners receive.
     */
    fun getRecordings(): Collection<ChimeRecording> = recordings

    fun isNextPageAvailable(): Boolean = nextPageAvailable

    fun loadRecordings() {
        if (recordings.isEmpty()) {
            meetingHandler.getRecordings(0, ::onGetRecordingsResponse)
        } else {
            listeners.forEach { it.onGetRecordingsResponse(recordings, nextPageAvailable) }
        }
    }

    fun refreshRecordings() {
        recordings.clear()
        nextPageInfo = null
        nextPageAvailable = true
        loadRecordings()
    }

    fun loadNextPage() {
        // Does nothing until a first page has arrived.
        val pageInfo = nextPageInfo ?: return
        meetingHandler.getRecordings(pageInfo.number + 1L, ::onGetRecordingsResponse)
    }

    private fun onGetRecordingsResponse(result: Array<ChimeRecording>, pageInfo: PageInfo, status: StatusInfo) {
        if (status.success) {
            recordings.addAll(result)
            nextPageInfo = pageInfo
            // Page numbers start at 0, so page 2 of 3 gives 2 < 2, which is false, and no further
            // page is offered.
            nextPageAvailable = pageInfo.number < pageInfo.totalPages - 1
            listeners.forEach { it.onGetRecordingsResponse(recordings, nextPageAvailable) }
        } else {
            listeners.forEach { it.onError(status.message) }
        }
    }

    interface Listener {
        fun onGetRecordingsResponse(recordings: Collection<ChimeRecording>, nextPageAvailable: Boolean)

        fun onError(error: String)
    }
}
