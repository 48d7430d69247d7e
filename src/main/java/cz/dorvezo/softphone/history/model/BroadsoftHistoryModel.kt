/*
 * Keeps the server-side call history of the default account and serves it by position to a list
 * view. Loading runs asynchronously through BroadsoftCallLogsHandler: loadEvents requests entries
 * of the current filter's type, and its callback replaces callLogEntries and rebuilds
 * filteredCallLogsEntries from the type filter plus the name query. Every position-based accessor
 * reads filteredCallLogsEntries, so positions refer to the rows last shown rather than to the full
 * list. The listener hears when loading starts and stops and when the list changes, with true
 * passed only after a fresh load.
 */
package cz.dorvezo.softphone.history.model

import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactId
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.history.broadsoft.BroadsoftCallLogsCallback
import cz.dorvezo.softphone.history.broadsoft.BroadsoftCallLogsHandler
import cz.dorvezo.softphone.history.broadsoft.data.CallLogEntry
import cz.dorvezo.softphone.history.data.BroadsoftHistoryFilter
import cz.dorvezo.softphone.history.data.CallLogInfo

class BroadsoftHistoryModel(private val listener: CallLogModel.Listener) : BaseHistoryModel {
    private val LOG = Log(
        BroadsoftHistoryModel::class.java
    )
    private var currentFilter =
        BroadsoftHistoryFilter.ALL
    private val callLogHandler: BroadsoftCallLogsHandler
    private val callLogEntries: MutableList<CallLogEntry> =
        ArrayList()
    /**
     * The rows the view shows, drawn from callLogEntries by type and name query; all positions
     * passed to this class index into it.
     */
    private val filteredCallLogsEntries: MutableList<CallLogEntry> =
        ArrayList()
    private var queryString = ""

    init {
        // Construction needs a default account; with none, the !! throws and no model is created.
        val xml = Instance.Registration.getDefaultAccount()!!.xml
        callLogHandler = BroadsoftCallLogsHandler(xml)
    }

    override fun reloadAllEvents() {
        loadEvents(currentFilter)
    }

    override fun deleteSelectedItems(selectedPositions: List<Int>) {
        // Positions are removed highest first so earlier indices stay valid: for [1, 3], removing
        // 3 first leaves index 1 on the same entry, while removing 1 first would shift row 3 to
        // index 2. The map finishes before the loop starts, so all rows leave the view before any
        // delete request is sent.
        for (callLogEntry in selectedPositions.sortedDescending().map { filteredCallLogsEntries.removeAt(it) }) {
            callLogEntries.remove(callLogEntry)
            listener.onEventListChanged(false)
            // Each entry gets its own delete request; on failure the callback puts the entry back
            // into both lists and notifies the listener again.
            callLogHandler.deleteCallLog(callLogEntry.id, callLogEntry.type, object : BroadsoftCallLogsCallback {
                override fun onDeleteCallLogs(success: Boolean) {
                    if (!success) {
                        filteredCallLogsEntries.add(callLogEntry)
                        callLogEntries.add(callLogEntry)
                    }
                    listener.onEventListChanged(false)
                }
            })
        }
    }

    override fun onFilterChanged(filter: Int) {
        currentFilter = BroadsoftHistoryFilter.from(filter)
        loadEvents(currentFilter)
    }

    /**
     * NONE and ALL return callLogEntries itself, not a copy, so callers only read from it.
     */
    private fun applyFilter(): List<CallLogEntry> {
        return when (currentFilter) {
            BroadsoftHistoryFilter.NONE,
            BroadsoftHistoryFilter.ALL,
            -> callLogEntries
            BroadsoftHistoryFilter.PLACED -> callLogEntries.filter { it.type == CallLogEntry.Type.Placed }
            BroadsoftHistoryFilter.RECEIVED -> callLogEntries.filter { it.type == CallLogEntry.Type.Received }
            BroadsoftHistoryFilter.MISSED -> callLogEntries.filter { it.type == CallLogEntry.Type.Missed }
        }
    }

    /**
     * Maps the view filter to the entry type sent to the server, with NONE and ALL both asking for
     * every type.
     */
    private fun BroadsoftHistoryFilter.transform(): CallLogEntry.Type {
        return when (this) {
            BroadsoftHistoryFilter.NONE,
            BroadsoftHistoryFilter.ALL,
            -> CallLogEntry.Type.Any
            BroadsoftHistoryFilter.PLACED -> CallLogEntry.Type.Placed
            BroadsoftHistoryFilter.RECEIVED -> CallLogEntry.Type.Received
            BroadsoftHistoryFilter.MISSED -> CallLogEntry.Type.Missed
        }
    }

    private fun loadEvents(filter: BroadsoftHistoryFilter) {
        loadEvents(filter.transform())
    }

    private fun loadEvents(callLogEntryType: CallLogEntry.Type) {
        listener.onLoadInProgress(true)
        callLogHandler.getCallLogs(callLogEntryType, object : BroadsoftCallLogsCallback {
            override fun onGetCallLogs(entries: Array<CallLogEntry>, success: Boolean) {
                listener.onLoadInProgress(false)
                // On failure the old entries stay in place and only the progress indicator is
                // cleared.
                if (!success) {
                    return
                }
                callLogEntries.clear()
                filteredCallLogsEntries.clear()
                callLogEntries.addAll(entries)
                // The query is applied here as well, so a search typed before a reload still
                // narrows the new results.
                filteredCallLogsEntries.addAll(applyFilter().filter { queryString.isEmpty() || matchesQuery(it) })
                listener.onEventListChanged(true)
            }
        })
    }

    override fun updateQueryString(s: String) {
        // An unchanged query returns without rebuilding or notifying the listener.
        if (queryString == s) {
            return
        }
        queryString = s
        filteredCallLogsEntries.clear()
        val list = applyFilter()
        if (queryString.isNotEmpty()) {
            filteredCallLogsEntries.addAll(list.filter { matchesQuery(it) })
        } else {
            filteredCallLogsEntries.addAll(list)
        }
        listener.onEventListChanged(false)
    }

    /** Whether any word of the entry's name starts with the query, ignoring case. */
    private fun matchesQuery(entry: CallLogEntry) =
        entry.name.split(" ").any { it.lowercase().startsWith(queryString.lowercase()) }

    /**
     * Unlike the accessors below, this has no bounds check, so a position outside
     * filteredCallLogsEntries throws.
     */
    override fun getItem(position: Int): CallLogInfo {
        val callLog = filteredCallLogsEntries[position]
        val name: String = callLog.name
        val timestamp: Timestamp = callLog.timestamp
        val phoneNumber: String = callLog.phoneNumber
        val direction: Int = getDirection(callLog.type)
        val result: Int = getResult(callLog.type)
        return CallLogInfo(name, timestamp, phoneNumber, direction, result)
    }

    // 2 = outgoing, 1 = incoming, 0 = unknown
    private fun getDirection(type: CallLogEntry.Type): Int {
        return when (type) {
            CallLogEntry.Type.Placed -> 2
            // Missed calls share the incoming direction; getResult is what tells them apart from
            // received calls.
            CallLogEntry.Type.Received, CallLogEntry.Type.Missed -> 1
            else -> 0
        }
    }

    // 16 = placed, 1 = accepted, 2 = missed, 0 = unknown
    private fun getResult(type: CallLogEntry.Type): Int {
        return when (type) {
            CallLogEntry.Type.Placed -> {
                return 16
            }
            CallLogEntry.Type.Received -> {
                return 1
            }
            CallLogEntry.Type.Missed -> {
                return 2
            }
            else -> {
                return 0
            }
        }
    }

    override fun getCount(): Int {
        return filteredCallLogsEntries.size
    }

    override fun getNumber(position: Int): String? {
        // An out-of-range position yields null instead of throwing.
        if (position < 0 || position >= getCount()) {
            return null
        }
        val callLogEntry: CallLogEntry = filteredCallLogsEntries[position]
        return callLogEntry.phoneNumber
    }

    override fun getStreamParty(position: Int): StreamParty? {
        if (position < 0 || position >= getCount()) {
            return null
        }
        val callLogEntry: CallLogEntry = filteredCallLogsEntries[position]
        val streamParty = StreamParty(callLogEntry.phoneNumber)
        streamParty.displayName = callLogEntry.name
        // The contact id pairs the BROADSOFT source with the log entry's own id.
        streamParty.contactId = ContactId(ContactSource.BROADSOFT, callLogEntry.id)
        val account = Instance.Registration.getDefaultAccount()
        // The account is looked up again on every call, and its id is passed as null when there is
        // no default account.
        streamParty.match(account?.id)
        return streamParty
    }

    override fun getRemoteUserAtPosition(position: Int): RemoteUser? {
        if (position < 0 || position >= filteredCallLogsEntries.size) {
            return null
        }
        val callLogEntry: CallLogEntry = filteredCallLogsEntries[position]
        val remoteUser = RemoteUser()
        remoteUser.displayName = callLogEntry.name
        remoteUser.transportUri = callLogEntry.phoneNumber
        return remoteUser
    }

    /**
     * Server-side entries carry no dial account here, so this always returns null.
     */
    override fun getLastDialAccount(position: Int): String? {
        return null
    }
}
