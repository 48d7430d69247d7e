package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.LoginState
import cz.dorvezo.softphone.chime.calendar.data.ProviderState
import cz.dorvezo.util.InternalLiveData
import java.sql.SQLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Abstract calendar provider, has access to external calendar and listens to its updates.
 * @param calendarType App calendar data source.
 * @param calendarsStateInfo Maintained values holding states of all application calendars.
 */
abstract class ExternalCalendarProvider(
    @JNI override val calendarType: CalendarType,
    override var calendarsStateInfo: InternalLiveData<CalendarsStateInfo>?
) : CalendarProviderInterface {

    /**
     * Kotlin runs initializers in textual order, so this block runs before the properties declared
     * below exist and may only touch constructor properties and native calls.
     */
    init {
        if (!isAvailable()) {
            throw IllegalStateException("Can't create provider for unavailable calendar ${calendarType.name}")
        }
        updateState()
    }

    /**
     * Coroutine scope for UI related execution.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)

    /**
     * Observer to listen to updates from external calendar provider.
     */
    private val observer: ExternalCalendarObserver

    /**
     * Reference to event, waiting to be scheduled.
     */
    private var pendingEvent: ChimeCalendarEvent? = null

    /**
     * Callback reference for scheduled event.
     */
    private var pendingEventCallback: ((event: ChimeCalendarEvent?) -> Unit)? = null

    /**
     * Mutex object to lock concurrently accessed variables.
     */
    @Volatile
    internal var mutex = Mutex()

    /**
     * Observes updates from external calendar providers.
     */
    @JNI
    private external fun observeUpdates(observer: ExternalCalendarObserver)

    /**
     * Cancels observing updates from external calendar providers.
     */
    @JNI
    private external fun cancelObserveUpdates(observer: ExternalCalendarObserver)


    /**
     * The observer is created after the pending-event fields and the mutex, so its callbacks never
     * see them uninitialized.
     */
    init {
        observer = object : ExternalCalendarObserver {
            override val calendarType: CalendarType = this@ExternalCalendarProvider.calendarType

            override fun onEventsUpdated(update: CalendarEventsUpdate) {
                checkPendingEventUpdate(update)
            }

            override fun onStateChanged(state: ProviderState) {
                updateState(state)
            }

        }

        // Registration comes last so that native callbacks can only arrive once the observer is
        // assigned.
        observeUpdates(observer)
    }

    override suspend fun queryCalendars(selection: String?, args: Array<String>?): List<ChimeCalendar> =
        super.queryCalendars(selection, args)

    override suspend fun queryEvents(selection: String?, args: Array<String>?): List<ChimeCalendarEvent> =
        super.queryEvents(selection, args)

    /**
     * Asynchronous wrapper for [queryEvents] method. Callback is executed on the main thread.
     * @param selection see [CalendarProviderInterface.queryEvents] `selection` param.
     * @param args see [CalendarProviderInterface.queryEvents] `args` param.
     * @param callback Callback for returned result.
     */
    override fun queryEvents(
        selection: String?,
        args: Array<String>?,
        callback: (result: List<ChimeCalendarEvent>) -> Unit
    ) {
        mainDispatcher.launch {
            // This rewrites the caller's array in place before the selection is built, so the
            // substituted literals carry the converted timestamps.
            processArgs(args)
            // The native query runs off the main thread, and the callback below resumes on the
            // main thread.
            val result = withContext(Dispatchers.Default) {
                queryEventsNative(parseSelection(selection, args)).toList()
            }
            callback.invoke(result)
        }
    }

    /**
     * Asynchronous wrapper for [queryCalendars] method. Callback is executed on the main thread.
     * @see [queryCalendars]
     * @param selection see [CalendarProviderInterface.queryCalendars] `selection` param.
     * @param args see [CalendarProviderInterface.queryCalendars] `args` param.
     * @param callback Callback for returned result.
     */
    override fun queryCalendars(
        selection: String?,
        args: Array<String>?,
        callback: (result: List<ChimeCalendar>) -> Unit
    ) {
        mainDispatcher.launch {
            processArgs(args)
            val result = withContext(Dispatchers.Default) {
                queryCalendarsNative(parseSelection(selection, args)).toList()
            }
            callback.invoke(result)
        }
    }

    /**
     * Processes provided arguments and replaces dates with representable values.
     * @param args Arguments to process.
     */
    private fun processArgs(args: Array<String>?) {
        // A null or empty array is left unchanged.
        if (args.isNullOrEmpty()) return

        // Only arguments of the form "<digits>:date" are replaced, for example "1500:date" becomes
        // the string of Timestamp.fromMilliseconds(1500).value. All other arguments are kept as
        // they are.
        args.forEachIndexed { index, arg ->
            val progress = if (arg.matches(Regex("[0-9]*:date"))) {
                val timestamp = arg.replace(":date", "").toLong()
                Timestamp.fromMilliseconds(timestamp)
                    .value
                    .toString()
            } else arg

            args[index] = progress
        }
    }

    /**
     * Any login state other than LoggedIn counts as no access.
     */
    override fun hasAccess(): Boolean = getLoginState() == LoginState.LoggedIn

    override fun onScheduleEvent(event: ChimeCalendarEvent) {
        pendingEvent = event


        // A callback still waiting from an earlier event is resolved with null, so it is never
        // left hanging.
        pendingEventCallback?.invoke(null)

        //clearing pending callback, otherwise observer within `sync()` method can recall this one again
        pendingEventCallback = null
    }

    override fun onEventScheduled(callback: (event: ChimeCalendarEvent?) -> Unit) {
        // With no pending event, the callback is neither stored nor ever invoked.
        pendingEvent?.also {
            pendingEventCallback = callback
            sync()
        }
    }

    override fun release() {
        calendarsStateInfo = null
        pendingEvent = null
        pendingEventCallback = null
        // Unregistering is skipped when the provider is no longer available.
        if (isAvailable()) {
            cancelObserveUpdates(observer)
        }
    }

    /**
     * Updates cached provider's state.
     */
    private fun updateState(state: ProviderState = getProviderState()) {
        // This does nothing after release, because calendarsStateInfo is null by then.
        calendarsStateInfo?.updateValue {
            it.internal[calendarType] = state
        }
    }

    /**
     * Checks pending created event update.
     * Returned update contains identifiers of recently changed events in a local application.
     * @param update Object containing information about recently changed events.
     */
    private fun checkPendingEventUpdate(update: CalendarEventsUpdate) {
        // Updates are ignored unless both an event and a callback are waiting.
        if (pendingEvent == null || pendingEventCallback == null) return

        // A failed or empty update resolves the waiting callback with null and clears the pending
        // state.
        if (!update.isSuccess || update.totalCount == 0) {
            pendingEventCallback?.invoke(null)
            pendingEvent = null
            pendingEventCallback = null
            return
        }

        val ids = update.recentIds
        // There is one placeholder clause per id, joined by OR, so two ids give "<id column> = ?
        // OR <id column> = ?".
        val selection = buildString {
            ids.forEach {
                if (this.isNotEmpty()) append(" OR ")
                append(PENDING_EVENT_SELECTION)
            }
        }

        // The recent ids double as the placeholder arguments. The result is matched to the pending
        // event by meeting link, and the callback gets the first match, or null if none matches.
        queryEvents(
            selection,
            ids,
        ) { result ->
            pendingEventCallback?.invoke(result.firstOrNull { it.meetingLink == pendingEvent!!.meetingLink })
            pendingEvent = null
            pendingEventCallback = null
        }
    }

    @JNI
    external fun isRequestPending(): Boolean

    /**
     * Checks whether given calendar provider is available for work.
     * @return True if provider is available. Otherwise false.
     */
    @JNI
    protected external fun isAvailable(): Boolean

    @JNI
    external fun getProviderState(): ProviderState

    @JNI
    external fun getLoginState(): LoginState

    /**
     * Explicitly syncs with external calendar provider.
     * Use only for internal implementations purposes, like [onEventScheduled].
     *
     * @see [onEventScheduled]
     */
    @JNI
    external fun sync()

    /**
     * Execute login procedure for external calendar providers.
     */
    @JNI
    external fun logIn()

    /**
     * Execute log out procedure for external calendar providers.
     */
    @JNI
    external fun logOut()

    @JNI
    internal external fun queryEventsNative(whereClause: String): Array<ChimeCalendarEvent>

    @JNI
    internal external fun queryCalendarsNative(whereClause: String): Array<ChimeCalendar>

    /**
     * Parses selection and substitutes arguments into it. Mimics [ContentResolver.query] selector.
     * @param selection Selection with `?` placeholders.
     * @param args Arguments substituted into the placeholders in order.
     * @return Parsed selection.
     */
    internal fun parseSelection(selection: String?, args: Array<out String>?): String {
        // A null or empty selection gives an empty clause, whatever the args.
        if (selection.isNullOrEmpty()) return ""
        val result = StringBuilder()
        var argIndex = 0
        var missingArgs = false
        selection.forEach { c ->
            if (c == '?') {
                // Arguments beyond the number of placeholders are ignored. For example, "a = ? AND
                // b = ?" with ["x", "O'N"] gives "a = 'x' AND b = 'O''N'".
                if (args != null && argIndex < args.size) {
                    // Argument is inserted as a quoted string literal with embedded quotes doubled
                    result.append('\'').append(args[argIndex++].replace("'", "''")).append('\'')
                } else {
                    missingArgs = true
                    result.append(c)
                }
            } else {
                result.append(c)
            }
        }

        // The whole selection is scanned first, and any unfilled placeholder then fails the entire
        // query.
        if (missingArgs) throw SQLException("Incomplete query arguments.")

        return result.toString()
    }

    companion object {
        /**
         * Selection used for querying a recently updated event by its identifier.
         */
        private const val PENDING_EVENT_SELECTION = "${ChimeCalendarContract.Events.ID} = ?"
    }
}
