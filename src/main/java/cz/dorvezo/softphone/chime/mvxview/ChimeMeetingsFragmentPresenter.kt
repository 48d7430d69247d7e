/*
 * Holds a paged, in-memory list of meeting rooms and fills it from ChimeMeetingHandler callbacks.
 * loadMeetings requests the first page only while the list is empty, and loadNextPage asks for the
 * page after the last PageInfo received. Both send their results to onGetMeetingsResponse, which
 * appends rooms and records the paging state, or passes the error to listeners. updateMeeting,
 * deleteMeeting and addMeeting edit the same list in place, so observers of meetings see every
 * change.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.util.InternalLiveData

class ChimeMeetingsFragmentPresenter : BaseObservablePresenterMvx<ChimeMeetingsFragmentPresenter.Listener>() {

    /**
     * Only the declared type changes: the same live data object is returned, seen as a read-only
     * List.
     */
    @Suppress("UNCHECKED_CAST")
    val meetings: LiveData<List<ChimeMeetingRoom>>
        get() = meetingRooms as LiveData<List<ChimeMeetingRoom>>
    val isNextPageAvailable: Boolean
        get() = nextPageAvailable

    private val meetingHandler: ChimeMeetingHandler
    private val meetingRooms: InternalLiveData<MutableList<ChimeMeetingRoom>>

    private var nextPageAvailable: Boolean
    private var nextPageInfo: PageInfo?

    init {
        this.nextPageInfo = null
        this.meetingRooms = InternalLiveData<MutableList<ChimeMeetingRoom>>(ArrayList())
        this.nextPageAvailable = true
        this.meetingHandler = ChimeMeetingHandler.getInstance()
    }

    fun getRoomAtPosition(position: Int): ChimeMeetingRoom {
        return meetingRooms.value!![position]
    }

    fun loadNextPage() {
        // Needs nextPageInfo to be set by an earlier successful response that carried a PageInfo,
        // or the !! throws. If the last page number was 0, page 1 is requested.
        meetingHandler.loadMeetingsNextPage(nextPageInfo!!.number + 1L, this::onGetMeetingsResponse)
    }

    fun updateMeeting(meetingRoom: ChimeMeetingRoom) {
        // Every entry with a matching id is replaced, not just the first one.
        meetingRooms.updateValue { list: MutableList<ChimeMeetingRoom> ->
            for ((i, item) in list.withIndex()) {
                if (item.id == meetingRoom.id) {
                    list[i] = meetingRoom
                }
            }
        }
    }

    fun deleteMeeting(meetingId: Long) {
        // filter builds a separate list first, so removals don't change the list while it is being
        // iterated.
        meetingRooms.updateValue { list: MutableList<ChimeMeetingRoom> ->
            list.filter { r: ChimeMeetingRoom -> r.id == meetingId }
                .forEach { e: ChimeMeetingRoom -> list.remove(e) }
        }
    }

    fun refreshMeetings() {
        nextPageAvailable = true
        nextPageInfo = null
        // Clearing in place empties the list so that the check in loadMeetings lets the request
        // through. If the value is null, nothing is fetched.
        meetingRooms.value?.clear()
        loadMeetings()
    }

    fun loadMeetings() {
        // The request is skipped when the value is null or already holds rooms.
        if (meetingRooms.value?.isEmpty() == true) {
            meetingHandler.getMeetings(this::onGetMeetingsResponse)
        }
    }

    fun addMeeting(meetingRoom: ChimeMeetingRoom) {
        meetingRooms.updateValue { list: MutableList<ChimeMeetingRoom> ->
            if (list.isNotEmpty()) {
                list.add(meetingRoom)
            }
        }
    }

    private fun onGetMeetingsResponse(
        meetings: Array<ChimeMeetingRoom>,
        pmi: ChimeMeetingRoom?,
        pageInfo: PageInfo?,
        status: StatusInfo
    ) {
        if (status.success) {
            meetingRooms.updateValue { list: MutableList<ChimeMeetingRoom> ->

                if (pmi != null && pmi.id > 0) {
                    list.add(pmi)
                }

                // Personal rooms are dropped from the page, so a personal room enters the list
                // only through pmi, ahead of the page's rooms.
                list.addAll(meetings.filter { chimeMeetingRoom -> !chimeMeetingRoom.personal })
                nextPageInfo = pageInfo
                if (pageInfo != null) {
                    // Page numbers are zero-based here. With number 2 and totalPages 3, 2 < 2 is
                    // false, so no further page is available. A null pageInfo keeps the old flag
                    // but clears nextPageInfo.
                    nextPageAvailable = pageInfo.number < pageInfo.totalPages - 1
                }
            }
        } else {
            // Entries in listeners may be null, hence the safe call.
            for (l in listeners) {
                l?.onError(status.message)
            }
        }
    }

    interface Listener {
        fun onError(errorMessage: String?)
    }
}
