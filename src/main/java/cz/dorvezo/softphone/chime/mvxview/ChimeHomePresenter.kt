/*
 * Presents the Chime home screen. Account and meeting requests are passed straight to the shared
 * ChimeMeetingHandler. The presenter also keeps a live list of upcoming calendar meetings.
 * Whenever the provider's calendars info changes, loadUpcomingEvents reads the calendar stored in
 * the settings, fetches that calendar's events and publishes the meetings that have not yet ended,
 * sorted by start. The observer is only registered in updateLifecycleOwner, so no events load
 * until that method is called.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProvider
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarUI
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Chime home: the account's personal and new meetings, and the upcoming meetings of the calendar
 * picked in the settings. Must be created before the owner is started.
 */
class ChimeHomePresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<ChimeHomePresenter.Listener>() {

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private var calendarLifecycle = lifecycleOwner.lifecycle
    private var calendarProvider: ChimeCalendarProvider =
        ChimeCalendarProviders.createProviderInterface(lifecycleOwner)
    private val events = MutableLiveData<List<ChimeCalendarEvent>>(emptyList())
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)
    /**
     * Every change of the calendars info reloads the whole upcoming list.
     */
    private val calendarsObserver = Observer<CalendarsStateInfo> { loadUpcomingEvents() }

    val upcomingEvents: LiveData<List<ChimeCalendarEvent>>
        get() = events

    val calendarsInfo: LiveData<CalendarsStateInfo>
        get() = calendarProvider.getCalendarsInfo()

    fun updateLifecycleOwner(owner: LifecycleOwner) {
        // The provider is bound to the owner it was created with, so it is replaced only once that
        // owner is destroyed; a live provider is kept.
        if (calendarLifecycle.currentState == Lifecycle.State.DESTROYED) {
            calendarLifecycle = owner.lifecycle
            calendarProvider = ChimeCalendarProviders.createProviderInterface(owner)
        }
        meetingHandler.getAccount(false) { _, _ -> } // fetched once, for the join to read "join muted" from it
        // calendarsInfo reads calendarProvider on each access, so after a replacement this
        // observes the new provider's data.
        calendarsInfo.observe(owner, calendarsObserver)
    }

    suspend fun getStoredCalendar(): ChimeCalendar? = ChimeSettingsPresenter.getStoredCalendar(calendarProvider)

    fun getCalendarUI(): ChimeCalendarUI = calendarProvider.getUIInterface()

    fun getAccount(callback: (account: ChimeAccount, info: StatusInfo) -> Unit) {
        meetingHandler.getAccount(false, callback)
    }

    fun getPersonalMeeting(callback: (meeting: ChimeMeetingRoom, info: StatusInfo) -> Unit) {
        meetingHandler.getPersonalMeeting(callback)
    }

    fun getMeeting(meetingId: Long, callback: (meeting: ChimeMeetingRoom, info: StatusInfo) -> Unit) {
        meetingHandler.getMeeting(meetingId, false, callback)
    }

    fun createMeeting(callback: (meeting: ChimeMeetingRoom, info: StatusInfo) -> Unit) {
        meetingHandler.createMeeting(ChimeMeetingRoom(), callback)
    }

    private fun loadUpcomingEvents() {
        // Launched on the Main dispatcher, so the suspend lookup runs from the main thread and
        // events.value is assigned there. A missing calendar clears any earlier events.
        mainDispatcher.launch {
            val calendar = getStoredCalendar()
            if (calendar == null) {
                events.value = emptyList()
                return@launch
            }
            val now = Date()
            // The window opens at today's midnight (default time zone), so events from earlier
            // today are fetched; the end-time filter below then drops the finished ones.
            val start = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val end = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, UPCOMING_DAYS) }
            // Example: at 11:00, an event from 9:00 to 10:00 is dropped, while one from 10:30 to
            // 12:00 is kept. Only events flagged as meetings survive, and they are ordered by
            // start.
            calendarProvider.getEventsWithinDates(calendar.ownerAccount, start.time, end.time) { found ->
                events.value = found
                    .filter { it.isMeetingEvent && it.eventEndDate.after(now) }
                    .sortedBy { it.eventStartDate }
            }
        }
    }

    interface Listener

    companion object {
        /**
         * The window is seven days from today's midnight, for example midnight Monday to midnight
         * the next Monday.
         */
        private const val UPCOMING_DAYS = 7
    }
}
