/*
 * Keeps an in-memory list of HistoryGroup entries built from call events fetched from
 * Instance.Events, and serves them to a list UI through the BaseHistoryModel accessors.
 * doLoadStreams fetches the next batch using the current query string and filter, then appends the
 * events to groups. currentPage is used as an event offset, not a page number, and incremental
 * changes and deletions adjust it so later fetches continue at the right place. Filter and query
 * changes go through reloadAllEvents, which clears the list and offset before fetching again.
 * Changes to the list are reported through listener.onEventListChanged.
 */
package cz.dorvezo.softphone.history.model

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams
import cz.dorvezo.libsoftphone.event.history.EventFetchResult
import cz.dorvezo.libsoftphone.event.history.EventPaging
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.history.HistoryGroup
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.CallLogInfo
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.data.EventHistoryFilter.ALL
import cz.dorvezo.softphone.history.data.EventHistoryFilter.MISSED
import cz.dorvezo.softphone.history.data.EventHistoryFilter.RECORDED
import cz.dorvezo.softphone.message.handler.MessageHandler
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.DateTimeFormatter

// Call history backed by the event history, grouped by remote party, direction and day
class EventHistoryModel(private val listener: CallLogModel.Listener) : BaseHistoryModel {
    private val LOG = Log(EventHistoryModel::class.java)
    private var currentFilter: EventHistoryFilter = ALL
    private val eventList: ArrayList<HistoryGroup> = ArrayList()
    private var queryString: String = ""
    /**
     * Holds result.totalCount, the number of matching events, which is compared against the event
     * offset in currentPage to detect the end.
     */
    private var totalPages = 0
    /**
     * Number of events loaded so far, passed as the paging offset; after two full fetches of 50 it
     * is 100.
     */
    private var currentPage = 0

    fun loadStreams() {
        doLoadStreams()
        listener.onEventListChanged(sameQueryString = false)
    }

    private fun doLoadStreams() {
        // The currentPage != 0 check lets the first fetch run even though both counters start at
        // 0.
        if (currentPage != 0 && currentPage == totalPages) {
            return // all pages already loaded
        }
        val eventQuery = CallEventQuery().apply {
            remoteUserPattern = queryString
            applyFilter(this)
        }
        val paging = EventPaging().apply {
            offset = currentPage
            // At most 50 events per fetch.
            limit = 50
        }

        val result: EventFetchResult = Instance.Events.fetch(eventQuery, paging)
        totalPages = result.totalCount
        val events: Array<Event> = result.events
        var lastTransportUri: String? = null
        var lastEvent: Event? = null
        for (event in events) {
            // Events without a remote user use an empty key, so consecutive ones of that kind
            // group together.
            val transportUri = if (event.remoteUserCount > 0) event.getRemoteUser(0)!!.transportUri else ""
            // A new group starts on the first event of each fetch, or when the URI differs
            // ignoring case, the direction differs, or the day changes. For example, A(x, in,
            // today), B(X, in, today), C(x, out, today) gives [A, B] and [C]. A fetch never
            // continues the previous fetch's last group. lastEvent!! cannot fail because
            // lastTransportUri is only non-null after an earlier iteration set lastEvent.
            if (lastTransportUri == null || !lastTransportUri.equals(transportUri, ignoreCase = true)
                || event.direction != lastEvent!!.direction || !DateTimeFormatter.isSameDay(
                    lastEvent.date, event.date
                )
            ) {
                eventList.add(HistoryGroup())
                lastTransportUri = transportUri
            }
            val group: HistoryGroup = eventList[eventList.size - 1]
            group.add(event as CallEvent)
            lastEvent = event
        }
        // Advances by the number of events actually returned, not by the limit.
        currentPage += events.size

    }

    /**
     * Each changed id is fetched again with the current filter. A hit means the event is new or
     * updated; a miss means it was removed or no longer matches the filter.
     */
    fun onEventsChanged(events: ChangedEvents, streams: ChangedStreams) {
        if (events.eventIds != null && events.eventIds.isNotEmpty()) {
            for (eventId in events.eventIds) {
                val eventFetchResult: EventFetchResult = reloadEvent(eventId)
                if (eventFetchResult.totalCount > 0) {
                    val event: CallEvent = eventFetchResult.events[0] as CallEvent
                    // An event not yet in the list shifts later offsets by one.
                    if (eventList.none { group -> group.any { it.eventId == eventId } }) currentPage++ // the next page starts after it
                    if (eventList.isEmpty()) {
                        val group = HistoryGroup()
                        group.add(event)
                        eventList.add(0, group)
                    } else if (!eventList[0].updateLatestEvent(event)) {
                        val lastEvent = eventList[0][0]
                        if (event.date.after(lastEvent.date)) {
                            //new latest event, insert at start
                            val group = HistoryGroup()
                            group.add(event)
                            eventList.add(0, group)
                        }
                    }
                } else {
                    // Only events that were in the list reduce the offset.
                    if (eventList.any { group -> group.any { it.eventId == eventId } }) currentPage-- // deleted elsewhere
                    removeEvent(eventId)
                }
            }
            listener.onEventListChanged(sameQueryString = false)
        } else if (streams.streamKeys != null && streams.streamKeys!!.isNotEmpty()) {
            reloadAllEvents()
        }
    }

    fun onStreamsUpdated() {
        // Deferred through AndroidUtil.handler so the reload runs on that handler's thread rather
        // than the caller's.
        AndroidUtil.handler.post {
            reloadAllEvents()
        }
    }

    private fun removeEvent(eventId: Long) {
        // Removes the whole group containing the event, not just that event.
        eventList.removeAll { group -> group.any { it.eventId == eventId } }
        listener.onEventListChanged(sameQueryString = false)
    }

    /**
     * Resets to the first batch only; earlier loaded batches are dropped.
     */
    override fun reloadAllEvents() {
        this.currentPage = 0
        eventList.clear()
        doLoadStreams()
        listener.onEventListChanged(sameQueryString = true)
    }


    override fun updateQueryString(string: String) {
        // An unchanged string returns early and skips the reload.
        if (queryString == string)
            return
        queryString = string
        reloadAllEvents()
    }

    /**
     * Fetches a single event without paging, under the same filter as the list.
     */
    private fun reloadEvent(eventId: Long): EventFetchResult {
        val eventQuery = CallEventQuery().apply {
            eventIds = arrayOf(eventId)
            applyFilter(this)
        }

        return Instance.Events.fetch(eventQuery)
    }

    private fun applyFilter(query: CallEventQuery) {
        // MISSED sets a result mask and clears the recording condition, RECORDED requires a
        // recording, and ALL leaves the query unchanged.
        when (currentFilter) {
            MISSED -> {
                query.resultMask = 2
                query.withRecording = null
            }

            RECORDED -> query.withRecording = true

            else -> {}
        }
    }

    override fun getCount(): Int {
        return eventList.size
    }

    override fun getItem(position: Int): CallLogInfo {
        val group: HistoryGroup = eventList[position]
        // Refreshes the group's party data before streamParty is read below.
        group.updateGroupInfo()
        val number = group.streamParty.currentOriginalTransportUri
        val stringNumber = number ?: ""
        var name = group.streamParty.displayName
        if (name == null) {
            // With no display name, the name is derived from the original transport URI.
            name = ResolvedPeerAddress(group.streamParty.currentOriginalTransportUri).humanReadable
        }
        // Element 0 is treated as the group's latest event, relying on the fetch order.
        val lastTime = group[0].timestamp
        val groupSize = group.size
        val direction = group.direction
        val state = group[0].result
        val label = group.streamParty.contactLabel
        val hasRecording = group.hasRecording()
        return CallLogInfo(
            name,
            lastTime,
            stringNumber,
            direction,
            state,
            label,
            groupSize,
            hasRecording
        )
    }

    override fun getNumber(position: Int): String? {
        val streamParty = getStreamParty(position)
        // Uses currentTransportUri, while getItem shows currentOriginalTransportUri.
        return streamParty?.currentTransportUri
    }

    override fun getStreamParty(position: Int): StreamParty? {
        return getHistoryGroup(position)?.streamParty
    }

    private fun getLastEvent(historyGroup: HistoryGroup?): CallEvent? {
        // Returns null when the party has no current transport URI, so getLastDialAccount and
        // getRemoteUserAtPosition also give null then.
        if (historyGroup != null && historyGroup.streamParty.currentTransportUri != null) {
            return historyGroup[0]
        }
        return null
    }

    override fun getLastDialAccount(position: Int): String? {
        return getLastEvent(getHistoryGroup(position))?.accountId
    }

    override fun getRemoteUserAtPosition(position: Int): RemoteUser? {
        return getLastEvent(getHistoryGroup(position))?.remoteUser
    }

    /**
     * Deletes all call events even if is record protected
     */
    fun deleteAllItems() {
        // Removes by the legacy call history stream key; eventList and currentPage are not touched
        // here.
        val query = CallEventQuery().apply {
            streamKey = StreamQuery.legacyCallHistoryStreamKey()
        }
        Instance.Events.remove(query)
    }

    /**
     * Deletes call event only if it is not protected from deletion by recording.
     */
    fun deleteAllUnprotectedItems() {
        val query = CallEventQuery().apply {
            streamKey = StreamQuery.legacyCallHistoryStreamKey()
            // Restricts removal to events that are not recording-protected.
            withRecordingProtected = false
        }
        Instance.Events.remove(query)
    }

    override fun deleteSelectedItems(selectedPositions: List<Int>) {
        deleteEvents(getSelectedGroups(selectedPositions))
    }

    /**
     * Deletes the selected history groups that have no protected recording
     */
    fun deleteUnprotectedSelectedItems(selectedPositions: List<Int>) {
        // Groups for which HistoryUtil.hasRecordingProtected is true are dropped from the list
        // before deletion.
        val historyGroups = getSelectedGroups(selectedPositions)
        val deleteItems: MutableList<HistoryGroup> = ArrayList()
        deleteItems.addAll(historyGroups)
        val removeItems: MutableList<HistoryGroup?> = ArrayList()
        for (historyGroup in historyGroups) {
            if (HistoryUtil.hasRecordingProtected(historyGroup)) {
                removeItems.add(historyGroup)
            }
        }

        deleteItems.removeAll(removeItems)
        deleteEvents(deleteItems)

    }

    /**
     * Issues one remove call per group with all of its event ids, then lowers the offset by that
     * count. Deleting a group of 3 moves the next fetch 3 events back.
     */
    private fun deleteEvents(selectedEvents: List<HistoryGroup>) {
        val removedItems: MutableList<HistoryGroup> = ArrayList()

        for (historyGroup in selectedEvents) {
            removedItems.add(historyGroup)

            val eventIds = mutableListOf<Long>()
            for (callEvent in historyGroup) {
                eventIds.add(callEvent.eventId)
            }
            Instance.Events.remove(eventIds.toLongArray())
            currentPage -= eventIds.size
        }

        // The groups leave the in-memory list here, after the removals have been issued.
        eventList.removeAll(removedItems)
        listener.onEventListChanged(sameQueryString = false)
    }

    fun getSelectedGroups(selectedPositions: List<Int>): MutableList<HistoryGroup> {
        val selectedHistoryGroups: MutableList<HistoryGroup> = ArrayList()
        for (pos in selectedPositions) {
            // Positions index eventList directly, so an out-of-range position throws
            // IndexOutOfBoundsException.
            val callLogInfoData = eventList[pos]
            selectedHistoryGroups.add(callLogInfoData)
        }
        return selectedHistoryGroups
    }

    override fun onFilterChanged(filter: Int) {
        // The integer is converted by EventHistoryFilter.from, and the list is reloaded with the
        // new filter.
        currentFilter = EventHistoryFilter.from(filter)
        reloadAllEvents()
    }

    fun setStreamLastSeenTimestamp(visibleItem: Any?, from: Int, to: Int) {
        val messageHandler = Application.getService(MessageHandler::class.java)
        val first: Boolean =
            SoftphoneGuiContext.instance().useLegacyStream.get()
        // In legacy stream mode the whole legacy call history stream is marked read, regardless of
        // the range.
        if (first) {
            messageHandler.markMessagesRead(StreamQuery.legacyCallHistoryStreamKey())
        } else {
            // Otherwise the streams of groups in [from, to) are marked read, only when visibleItem
            // is non-null and to is within the list size. For example, from=2 and to=5 marks
            // groups 2, 3 and 4.
            if (visibleItem != null && eventList.size >= to) {
                val seenHistoryGroups: MutableList<HistoryGroup> = ArrayList()
                for (i in from until to) {
                    seenHistoryGroups.add(eventList[i])
                }
                // The collected range is empty when from is not below to.
                if (seenHistoryGroups.isEmpty()) return
                for (seenHistoryGroup in seenHistoryGroups) {
                    messageHandler.markMessagesRead(Utils.getEventStream(seenHistoryGroup.streamParty).key)
                }
            }
        }


    }

    fun getHistoryGroup(position: Int): HistoryGroup? {
        // Bounds-checked lookup returning null instead of throwing.
        return if (position < 0 || position >= eventList.size) {
            null
        } else {
            eventList[position]
        }
    }


}
