/*
 * Loads the user's meeting rooms page by page through the meeting handler and appends each
 * successful page to one live list that the room picker observes. The first call asks for the
 * first page, and each later call asks for the page after the last one received. Both kinds of
 * request end in the same response handler. That handler updates the list and the more-pages flag,
 * or reports an error to the listeners.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.util.InternalLiveData

/**
 * Pages the user's meeting rooms (the personal room first) for the room picker of the meeting scheduling.
 */
class MeetingScheduleFragmentPresenter :
    BaseObservablePresenterMvx<MeetingScheduleFragmentPresenter.Listener>() {

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    /**
     * One mutable list that grows with every page; it is changed in place rather than replaced.
     */
    private val rooms = InternalLiveData<MutableList<ChimeMeetingRoom>>(ArrayList())
    /**
     * Null until the first successful response, and null again if a response carries no page info;
     * fetchRoomsSelectionData then restarts from the first page.
     */
    private var nextPageInfo: PageInfo? = null
    /**
     * Starts true so the picker can ask for the first page; it turns false on any error or once
     * the last page has arrived.
     */
    private var nextPageAvailable = true

    /**
     * The cast hands out the same mutable list typed as read-only, so observers see appended pages
     * in that instance.
     */
    @Suppress("UNCHECKED_CAST")
    fun getRoomsSelectionData(): LiveData<List<ChimeMeetingRoom>> = rooms as LiveData<List<ChimeMeetingRoom>>

    fun isRoomsSelectionDataAvailable(): Boolean = nextPageAvailable

    fun fetchRoomsSelectionData() {
        val pageInfo = nextPageInfo
        if (pageInfo == null) {
            meetingHandler.getMeetings(::onGetMeetingsResponse)
        } else {
            // Page numbers come from the last response: after page 0 of 3, this asks for page 1.
            meetingHandler.loadMeetingsNextPage(pageInfo.number + 1L, ::onGetMeetingsResponse)
        }
    }

    private fun onGetMeetingsResponse(
        meetings: Array<ChimeMeetingRoom>,
        personalRoom: ChimeMeetingRoom?,
        pageInfo: PageInfo?,
        status: StatusInfo
    ) {
        // On failure the list keeps its rooms, but its observers are notified so that they can
        // read the now-false isRoomsSelectionDataAvailable.
        if (!status.success) {
            nextPageAvailable = false
            rooms.notifyObservers()
            for (l in listeners) {
                l.onError(status.message)
            }
            return
        }
        // The personal room, when given with a positive id, is added ahead of the page's rooms;
        // personal rooms inside the page are dropped.
        rooms.updateValue { list ->
            if (personalRoom != null && personalRoom.id > 0) {
                list.add(personalRoom)
            }
            list.addAll(meetings.filter { !it.personal })
            nextPageInfo = pageInfo
            // Page numbers are compared zero-based: with 3 total pages, number 1 leaves a next
            // page (1 < 2), number 2 does not (2 < 2 is false); a missing pageInfo ends paging.
            nextPageAvailable = pageInfo != null && pageInfo.number < pageInfo.totalPages - 1
        }
    }

    interface Listener {
        fun onError(message: String)
    }
}
