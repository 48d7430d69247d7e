/*
 * Describes one calendar service's provider. It queries calendars and events with selections,
 * builds intents for its app, and records a scheduling request with onScheduleEvent.
 * onEventScheduled later looks up the stored result.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Intent
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.util.InternalLiveData
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Access to the calendars and events of one calendar service. Selections use the columns of [ChimeCalendarContract],
 * `?` marks an argument; a "<milliseconds>:date" argument is a date.
 */
interface CalendarProviderInterface {
    /**
     * The calendar type under which this provider's state is stored in calendarsStateInfo.
     */
    val calendarType: CalendarType

    /**
     * Shared state holder that the provider writes its ProviderState into; null means nothing is
     * published.
     */
    var calendarsStateInfo: InternalLiveData<CalendarsStateInfo>?

    suspend fun queryCalendars(selection: String?, args: Array<String>?): List<ChimeCalendar> =
        suspendCoroutine { continuation -> queryCalendars(selection, args) { continuation.resume(it) } }

    /**
     * Suspends until the callback form reports, which must happen exactly once.
     */
    suspend fun queryEvents(selection: String?, args: Array<String>?): List<ChimeCalendarEvent> =
        suspendCoroutine { continuation -> queryEvents(selection, args) { continuation.resume(it) } }

    fun queryCalendars(selection: String?, args: Array<String>?, callback: (result: List<ChimeCalendar>) -> Unit)

    fun queryEvents(selection: String?, args: Array<String>?, callback: (result: List<ChimeCalendarEvent>) -> Unit)

    fun hasAccess(): Boolean

    fun hasUI(): Boolean

    /**
     * Null means no screen can be shown for the event.
     */
    fun getEventIntent(event: ChimeCalendarEvent): Intent?

    fun getCalendarIntent(date: Date): Intent?

    fun onScheduleEvent(event: ChimeCalendarEvent)

    /**
     * Meant to be called after onScheduleEvent, which records the event to look up.
     */
    fun onEventScheduled(callback: (event: ChimeCalendarEvent?) -> Unit)

    /**
     * Drops the shared state holder and any pending event.
     */
    fun release()
}
