/*
 * Mirrors softphone call state changes into the platform call log. While the provider is active
 * and its lifecycle has reached STARTED, it is registered as a call-state listener. Each change
 * launches a coroutine on the main dispatcher that, under a mutex, looks up a row matching the
 * remote number and call start time. It then inserts a new row or updates that one, with content
 * resolver work moved to the default dispatcher. setActive(true) must come before or during the
 * started state, because onServiceStarted registers only when the flag is set.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.CallLog

import androidx.lifecycle.Lifecycle

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.PeerAddress
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.internal.ServiceManager
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.libsoftphone.telecom.TelecomUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeCallLogProvider() : ServiceManager.RuntimeService<Application.Service>(), Application.Service, Listeners.OnCallStateChanged {

    companion object {
        private val LOG = Log(NativeCallLogProvider::class.java)

        /**
         * Number plus start date act as the identity of a call, so repeated state changes for one
         * call land on the same row.
         */
        private const val CALL_LOG_ENTRY_SELECTION = CallLog.Calls.NUMBER + " = " + "? AND " + CallLog.Calls.DATE + " = " + "?"

        internal val CALL_LOG_ENTRY_PROJECTION = arrayOf(CallLog.Calls._ID)

        /**
         * Checks only that the manifest declares both permissions; whether they are granted at
         * runtime is checked separately by checkPermission before each write.
         */
        fun isAvailable(): Boolean {
            val permissions = listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
            return Permission.getManifestPermissions().containsAll(permissions)
        }
    }

    private val mainDispatcher = CoroutineScope(Dispatchers.Main)
    private val mutex = Mutex()

    private var isActive = false

    fun setActive(active : Boolean) {
        // Returns early when the permissions aren't declared or the flag wouldn't change, so the
        // listener isn't registered or unregistered twice.
        if (!isAvailable() || active == isActive) return
        isActive = active
        // Before STARTED only the flag is stored; onServiceStarted registers the listener later.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (isActive) onServiceStarted() else onServiceStopped()
        }
    }
    override fun onServiceCreated() {
        // Nothing to do
    }

    override fun onServiceStarted() {
        if (isActive) Application.listeners.register(this)
    }

    override fun onServiceStopped() {
        Application.listeners.unregister(this)
    }

    override fun onCallStateChanged(call: CallEvent, state: Call.State) {
        postEntry(call, state)
    }

    data class CallLogEntry(val id: Int)

    private fun postEntry(event: CallEvent, state: Call.State) {
        if (!checkPermission()) {
            return
        }
        mainDispatcher.launch {
            // Serializes lookup and write, so two quick changes for one call can't both miss the
            // row and insert two entries.
            mutex.withLock {
                val remoteUser = event.remoteUser
                // Events with no remote user are dropped without writing anything.
                remoteUser?.also {
                    val entryValues = createEntryValues(event, state)

                    val number = PeerAddress(remoteUser.originalTransportUri).get()
                    // Bound in order to the two placeholders: number first, then the start time in
                    // milliseconds.
                    val selectionArgs = arrayOf("$number", "${event.date.time}")

                    val entry = queryCallLog(CALL_LOG_ENTRY_SELECTION, selectionArgs, 1)
                            .firstOrNull()
                    postEntry(entry, entryValues)
                    LOG.info("Posted entry to native call history : %s", entryValues)
                }
            }
        }
    }

    private suspend fun postEntry(entry: CallLogEntry?, values: ContentValues) {
        withContext(Dispatchers.Default) {
            // A null entry means no row exists yet for this call.
            if (entry == null) {
                contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
            } else {
                contentResolver.update(CallLog.Calls.CONTENT_URI, values, "${CallLog.Calls._ID} = ?", arrayOf(entry.id.toString()))
            }
        }
    }

    private fun createEntryValues(event: CallEvent, state: Call.State): ContentValues {
        return ContentValues().apply {
            put(CallLog.Calls.NUMBER, PeerAddress(event.remoteUser?.originalTransportUri).get())
            put(CallLog.Calls.DATE, event.date.time)
            put(CallLog.Calls.TYPE, getCallType(event, state))
            put(CallLog.Calls.DURATION, event.duration)
            // Account columns are set only when a self-managed phone account handle is found.
            TelecomUtil.findSelfManagedPhoneAccountHandle().ifPresent { phoneAccountHandle ->
                put(CallLog.Calls.PHONE_ACCOUNT_ID, phoneAccountHandle.id)
                put(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, phoneAccountHandle.componentName.flattenToString())
            }
        }
    }

    private fun getCallType(event: CallEvent, state : Call.State) : Int {
        // Terminal states use their dedicated type only on API levels that define it; otherwise
        // the if yields nothing and type falls back to direction, e.g. IncomingRejected on API 23
        // with direction 1 gives INCOMING_TYPE.
        when (state) {
            Call.State.IncomingMissed -> return CallLog.Calls.MISSED_TYPE
            Call.State.IncomingRejected -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return CallLog.Calls.REJECTED_TYPE
            Call.State.IncomingAnsweredElsewhere -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) return CallLog.Calls.ANSWERED_EXTERNALLY_TYPE
            else -> {}
        }
        // Direction 1 is incoming, 2 is outgoing
        return when (event.direction) {
            // Any direction other than 1 or 2 throws IllegalStateException.
            2 -> CallLog.Calls.OUTGOING_TYPE
            1 -> CallLog.Calls.INCOMING_TYPE
            else -> throw IllegalStateException("Error: can't determine call log call type")
        }
    }

    private suspend fun queryCallLog(selection: String, args: Array<String>, limit: Int?) : List<CallLogEntry> {
        return withContext(Dispatchers.Default) {
            // A non-null limit adds the provider's limit query parameter; null queries the plain
            // URI.
            val uri = limit?.let {
                CallLog.Calls.CONTENT_URI.buildUpon()
                        .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, it.toString())
                        .build()
            } ?: CallLog.Calls.CONTENT_URI
            query(uri, CALL_LOG_ENTRY_PROJECTION, selection, args) { cursor ->
                CallLogEntry(cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls._ID)))
            }
        }
    }

    /**
     * Maps each cursor row through processCursor; a null cursor gives an empty list, and use
     * closes the cursor even if mapping throws.
     */
    fun <T> query(uri: Uri, projection: Array<String>, selection: String, args: Array<String>, processCursor: (cursor: Cursor) -> T): List<T> {
        val dataList = ArrayList<T>()
        contentResolver.query(uri, projection, selection, args, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                dataList.add(processCursor(cursor))
            }
        }
        return dataList
    }

    private fun checkPermission(): Boolean {
        val hasPermission = Permission.fromStrings(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG).isGranted()
        // On a missing grant the event is skipped, not queued for later.
        if (!hasPermission) {
            LOG.warning("Can't post entry to native call history due to missing permission.")
        }
        return hasPermission
    }
}
