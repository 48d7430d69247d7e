package cz.dorvezo.softphone.chime.calendar

import android.app.Activity
import android.content.ActivityNotFoundException
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderInterface
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.calendar.providers.ChimeCalendarContract
import cz.dorvezo.softphone.chime.calendar.providers.ExternalCalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.GoogleCalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.Office365CalendarProvider
import cz.dorvezo.util.InternalLiveData
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *  Implementation of chime calendar provider interface.
 */
class ChimeCalendarProviders private constructor(private val lifecycleOwner: LifecycleOwner) :
    ChimeCalendarProvider, ChimeCalendarUI, DefaultLifecycleObserver {

    /**
     * Simplified event scheduling activity result data.
     */
    inner class ScheduleEventData(val calendar : ChimeCalendar, val event: ChimeCalendarEvent)

    companion object {

        private val LOG = Log(ChimeCalendarProviders::class.java)
        /**
         * setOf keeps insertion order, so the Google provider is created first.
         */
        private val calendars = setOf(CalendarType.GOOGLE, CalendarType.OFFICE_365)

        private const val EVENT_SELECTION = "id = ?"
        /**
         * Matches events that end inside the first range or start inside the second. The four
         * arguments must follow that order.
         */
        private const val EVENTS_CLOSE_TOGETHER_SELECTION =
            "( eventEndDate BETWEEN ? AND ? )" +
            " OR ( eventStartDate BETWEEN ? AND ? )"
        private const val EVENTS_OVERLAP_SELECTION =
            "(( ? BETWEEN eventStartDate AND eventEndDate )" +
            " OR ( ? BETWEEN eventStartDate AND eventEndDate ))" +
            " OR (( eventStartDate BETWEEN ? AND ? )" +
            " AND ( eventEndDate BETWEEN ? AND ? ))"
        private const val EVENTS_CURRENTLY_RUNNING_SELECTION =
            "( ? BETWEEN eventStartDate AND eventEndDate )"
        /**
         * Only the start is tested, so an event already running at dateStart is not returned.
         */
        private const val EVENTS_WITHIN_DATES_SELECTION =
            "( eventStartDate BETWEEN ? AND ? )"
        private const val BY_ACCOUNT_SELECTION = "ownerAccount = ?"

        /**
         * Creates a provider interface
         * @param lifecycleOwner the owner of the lifecycle.
         * @throws IllegalStateException if the lifecycle owner is already started.
         */
        fun createProviderInterface(lifecycleOwner: LifecycleOwner): ChimeCalendarProvider {
            // Launchers can only be registered before the owner reaches STARTED, so a later call
            // is rejected here rather than failing in onCreate. An owner that is only CREATED is
            // accepted: addObserver still delivers onCreate to the new observer.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                throw IllegalStateException(
                    "ChimeCalendarProviders: provider interface should " +
                    "be created before lifecycle owner state : ${Lifecycle.State.CREATED.name}"
                )
            }
            return ChimeCalendarProviders(lifecycleOwner)
        }
    }

    /**
     * The callback used by the scheduleEvent operation.
     */
    inner class ScheduleEventObserver : ActivityResultCallback<String> {

        private var callback: (() -> Unit)? = null

        fun observe(callback: () -> Unit) {
            this.callback = callback
        }

        override fun onActivityResult(result: String?) {
            // The callback fires once and is then dropped, so a later result cannot reach a
            // finished request. A new observe call replaces any callback still pending.
            callback?.let { it() }
            callback = null
        }
    }

    /**
     * The calendar providers.
     */
    internal val calendarProviders = mutableSetOf<CalendarProviderInterface>()

    /**
     * The internal live data of calendar providers info.
     */
    private val internalCalendarsInfo = InternalLiveData(CalendarsStateInfo())

    /**
     * Coroutines launched here run on the main thread, so all callbacks are invoked on the main
     * thread.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)

    /**
     * Launcher of the event scheduling UI. Initialized by on create lifecycle.
     */
    private var scheduleEventLauncher: ActivityResultLauncher<ScheduleEventData>? = null

    /**
     * The event scheduler callback
     */
    private val scheduleEventObserver = ScheduleEventObserver()

    /**
     * Init interface: register on the lifecycle of the owner.
     */
    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * These suspend overloads delegate to the interface's default implementations.
     */
    override suspend fun findCalendar(account: String) = super.findCalendar(account)

    override suspend fun getUserCalendars() = super.getUserCalendars()

    /**
     * Initialize all calendar providers. Called from onCreate lifecycle event.
     */
    private fun initProviders() {
        for (calendarType in calendars) {
            // Failures are caught per provider, so one provider that cannot be constructed does
            // not stop the others. Its type is then absent, and findProvider returns null for it.
            try {
                // Create provider interface according to calendar type.
                when (calendarType) {
                    CalendarType.OFFICE_365 -> {
                        calendarProviders.add(Office365CalendarProvider(internalCalendarsInfo))
                    }
                    CalendarType.GOOGLE -> {
                        calendarProviders.add(GoogleCalendarProvider(internalCalendarsInfo))
                    }
                    else -> {
                        // Do nothing. Api should not be called.
                    }
                }
            }
            catch (e: IllegalStateException) {
                LOG.error("Failed to init provider : ${e.message}")
            }
        }
    }

    /**
     * Called from onDestroy lifecycle event.
     * Release all calendar providers. There are no calendar providers after release.
     */
    private fun releaseProviders() {
        for (calendarProviderInterface in calendarProviders) {
            calendarProviderInterface.release()
        }
        // After clearing, every lookup returns null, so sign-in, queries and scheduling quietly do
        // nothing.
        calendarProviders.clear()
    }

    /**
     * Create calendar providers and register the event scheduling launcher.
     */
    override fun onCreate(owner: LifecycleOwner) {
        initProviders()
        // Register for native calendar result.
        val registry = when(owner) {
            is ComponentActivity -> owner.activityResultRegistry
            is Fragment -> owner.requireActivity().activityResultRegistry
            else -> null
        }
        // Owners that are neither ComponentActivity nor Fragment get no launcher, and
        // scheduleEvent then always answers null.
        if (registry == null) {
            return
        }
        // The key comes from this instance's toString, so each instance registers its own entry in
        // the shared registry. The contract resolves the provider when it launches; the !! throws
        // if no provider of that type exists, for example after onDestroy has cleared them.
        scheduleEventLauncher = registry.register(
            toString(),
            owner,
            ChimeCalendarContract.ScheduleEventWithNativeUIContract { calendarType ->
                   findProvider(calendarType)!!
            },
            scheduleEventObserver
        )
    }

    /**
     * Release all calendar providers
     */
    override fun onDestroy(owner: LifecycleOwner) {
        releaseProviders()
    }

    override fun getCalendarsInfo(): LiveData<CalendarsStateInfo> {
        return internalCalendarsInfo
    }

    /**
     * Signs in the calendar if user not already logged in.
     */
    override fun signInCalendar(type: CalendarType) {
        // An unknown type or a provider that already has access needs no action.
        val calendarProviderInterface = findProvider(type) ?: return
        if (calendarProviderInterface.hasAccess()) {
            return
        }
        if (calendarProviderInterface is GoogleCalendarProvider) {
            calendarProviderInterface.requestPermission()
        }
        else if (calendarProviderInterface is ExternalCalendarProvider){
            calendarProviderInterface.logIn()
        }
    }

    /**
     * Signs out the calendar.
     */
    override fun signOutCalendar(type: CalendarType) {
        val calendarProviderInterface = findProvider(type) ?: return
        if (calendarProviderInterface is GoogleCalendarProvider) {
           // Google calendar provider can't log out.
        }
        else if (calendarProviderInterface is ExternalCalendarProvider){
            calendarProviderInterface.logOut()
        }
    }

    override fun isSignedIn(type: CalendarType): Boolean {
        // A missing provider counts as not signed in.
        return findProvider(type)?.hasAccess() ?: return false
    }

    /**
     * Finds our wrapper of the CalendarProviderInterface
     */
    private fun findProvider(calendarType: CalendarType): CalendarProviderInterface? {
        return calendarProviders.firstOrNull { it.calendarType == calendarType }
    }

    override fun getEventsWithinDates(
        ownerAccount: String?,
        dateStart: Date,
        dateEnd: Date,
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) {
        val selection: String
        val arguments: Array<String>
        // A null or empty account means no account filter.
        if (ownerAccount.isNullOrEmpty()) {
            selection = EVENTS_WITHIN_DATES_SELECTION
            arguments = arrayOf(getDateSelectionArg(dateStart), getDateSelectionArg(dateEnd))
        }
        else {
            // The account argument goes last, matching the placeholder of BY_ACCOUNT_SELECTION.
            // The date clause is parenthesized, so the AND applies to it as a whole.
            selection = "$EVENTS_WITHIN_DATES_SELECTION AND $BY_ACCOUNT_SELECTION"
            arguments = arrayOf(getDateSelectionArg(dateStart), getDateSelectionArg(dateEnd), ownerAccount)
        }
        queryEvents(ownerAccount, selection, arguments, callback)
    }

    override fun getCurrentlyRunningEvents(ownerAccount: String?,
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) {
        // Now is taken once, when the call is made, not when the query runs.
        val now = Calendar.getInstance().time
        val selection: String
        val arguments: Array<String>
        if (ownerAccount.isNullOrEmpty()) {
            selection = EVENTS_CURRENTLY_RUNNING_SELECTION
            arguments = arrayOf(getDateSelectionArg(now))
        }
        else {
            selection = "$EVENTS_CURRENTLY_RUNNING_SELECTION AND $BY_ACCOUNT_SELECTION"
            arguments = arrayOf(getDateSelectionArg(now), ownerAccount)
        }
        queryEvents(ownerAccount, selection, arguments, callback)
    }

    override fun getOverlapEvents(
        dateStart: Date,
        dateEnd: Date,
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) {
        // Indexes 0, 2 and 4 take dateStart and 1, 3 and 5 take dateEnd, following the placeholder
        // order of EVENTS_OVERLAP_SELECTION. It matches events containing either boundary, or
        // lying wholly inside the range.
        val arguments: Array<String> = Array(6) { index ->
            when (index) { 0, 2, 4 -> getDateSelectionArg(dateStart) else -> getDateSelectionArg(dateEnd) }
        }
        queryEvents(null, EVENTS_OVERLAP_SELECTION, arguments, callback)
    }

    override fun getCloseTogetherEvents(
        dateStart: Date,
        dateEnd: Date,
        toleranceMillis: Long,
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) {
        // endExtended lies toleranceMillis before dateStart and startExtended lies toleranceMillis
        // after dateEnd. For dateStart=10000, dateEnd=20000 and tolerance=500, the arguments are
        // 9500, 10000, 20000, 20500. That matches events ending in [9500,10000] or starting in
        // [20000,20500]. A negative tolerance reverses the BETWEEN bounds and matches nothing.
        val endExtended = Date(dateStart.time - toleranceMillis)
        val startExtended = Date(dateEnd.time + toleranceMillis)
        val arguments = arrayOf(
            getDateSelectionArg(endExtended), getDateSelectionArg(dateStart),
            getDateSelectionArg(dateEnd), getDateSelectionArg(startExtended)
        )
        queryEvents(null, EVENTS_CLOSE_TOGETHER_SELECTION, arguments, callback)
    }

    override fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit) {
        queryCalendars(null, null, callback)
    }

    override fun findCalendar(account: String, callback: (ChimeCalendar?) -> Unit) {
        queryCalendars(BY_ACCOUNT_SELECTION, arrayOf(account), FindCalendarCallback(callback))
    }

    override fun getUIInterface(): ChimeCalendarUI = this

    /**
     * Schedule event with specific calendar.
     *
     * @param event event to be scheduled.
     * @param callback result of scheduling callback, receives the scheduled event.
     * Null if the scheduling UI could not be launched.
     */
    override fun scheduleEvent(
        event: ChimeCalendarEvent,
        callback: (ChimeCalendarEvent?) -> Unit)
    {
        // Runs on the main thread. Every path that does not reach the scheduling UI answers the
        // callback with null.
        mainDispatcher.launch {
            // Nothing to do without a registered launcher.
            if (scheduleEventLauncher == null) {
                callback(null)
                return@launch
            }
            // Get calendar according to account.
            val calendar = findCalendar(event.ownerAccount) ?: run {
                callback(null)
                return@launch
            }
            // Use calendar type to get provider.
            val provider = findProvider(calendar.calendarType)
            // Schedule only if provider has permission.
            if (provider != null && provider.hasAccess()) {
                // Launch provider UI.
                val hasResult =
                    launchScheduleEventUI(ScheduleEventData(calendar, event))
                // If the UI was launched
                if (hasResult) {
                    // Notify provider about the event being scheduled.
                    provider.onScheduleEvent(event)
                    // Create native result observer.
                    scheduleEventObserver.observe(ScheduleEventCallback(provider, callback))
                }
                // The UI could not be launched.
                else if (!hasResult) {
                    callback(null)
                }
            }
            else {
                callback(null)
            }
        }
    }

    /**
     * Opens event in the provider calendar UI
     * @param event event to be open from calendar UI
     */
    override fun openEvent(event: ChimeCalendarEvent) {
        mainDispatcher.launch {
            val calendar = findCalendar(event.ownerAccount) ?: return@launch
            val provider = findProvider(calendar.calendarType)
            // Provider should be a valid and should have access.
            if (provider == null || !provider.hasAccess()) {
                return@launch
            }
            // Look up the stored event before opening it.
            queryEvents(
                event.ownerAccount,
                EVENT_SELECTION,
                arrayOf(event.id), OpenEventCallback(provider, event, this@ChimeCalendarProviders)
            )
        }
    }

    override fun openCalendar(account: String, date: Date) {

        mainDispatcher.launch {
            val calendar = findCalendar(account) ?: return@launch
            val provider = findProvider(calendar.calendarType)
            // Provider should be a valid and should have access.
            if (provider == null || !provider.hasAccess()) {
                return@launch
            }
            val intent = provider.getCalendarIntent(date) ?: return@launch
            // Owners that are neither Activity nor Fragment leave the intent unstarted.
            when(val owner = lifecycleOwner) {
                is Activity -> owner.startActivity(intent)
                is Fragment -> owner.requireActivity().startActivity(intent)
            }
        }
    }

    override fun isUIAvailable(calendarType: CalendarType): Boolean {
        return findProvider(calendarType)?.hasUI() ?: return false
    }

    /**
     * Launch native UI for the event scheduling
     * @param scheduleEventData
     * @returns true - if the UI was launched, false if no activity could handle it.
     */
    private fun launchScheduleEventUI(scheduleEventData: ScheduleEventData): Boolean {
        return try {
            scheduleEventLauncher?.launch(scheduleEventData)
            true
        }
        catch (e: ActivityNotFoundException) {
            LOG.error("ERROR: Can't launch calendar UI due to : ${e.message}")
            // Failed
            false
        }
    }

    /**
     * Queries events from the calendar providers.
     */
    private fun queryEvents(
        account: String?,
        selection: String,
        arguments: Array<String>?,
        callback: (List<ChimeCalendarEvent>) -> Unit)
    {
        mainDispatcher.launch(
            block = QueryEvents(account, this@ChimeCalendarProviders, callback, selection, arguments))
    }

    /**
     * Queries calendars from all calendar providers with access.
     */
    private fun queryCalendars(
        selection: String?,
        arguments: Array<String>?,
        callback: (List<ChimeCalendar>) -> Unit)
    {
        mainDispatcher.launch {
            val chimeCalendars = mutableListOf<ChimeCalendar>()
            // Create set of calendar providers.
            val providers = mutableSetOf<CalendarProviderInterface>()
            // The loop iterates over a copy, so changes to calendarProviders during the loop
            // cannot affect it.
            providers.addAll(calendarProviders)
            for (provider in providers) {
                // Accept only providers has access
                if (provider.hasAccess()) {
                    // Collect from each provider.
                    chimeCalendars.addAll(provider.queryCalendars(selection, arguments))
                }
            }
            // Called from the main thread
            callback(chimeCalendars)
        }
    }

    /**
     * Prepare the date argument selection to query events with not very accurate startDate of endDate.
     * @param date - the date of selection
     * @return the argument of selection
     */
    private fun getDateSelectionArg(date: Date): String {
        // Every date placeholder gets this form, for example Date(1500) becomes "1500:date".
        // Providers receive the string as it is.
        return "${date.time}:date"
    }


}
