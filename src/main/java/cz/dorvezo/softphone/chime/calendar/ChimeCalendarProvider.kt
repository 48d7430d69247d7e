package cz.dorvezo.softphone.chime.calendar

import androidx.lifecycle.LiveData
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The user's calendars of all calendar services (see [ChimeCalendarProviders.createProviderInterface]).
 * Callbacks are called on the main thread.
 */
interface ChimeCalendarProvider {

    suspend fun findCalendar(account: String): ChimeCalendar? =
        suspendCoroutine { continuation -> findCalendar(account) { continuation.resume(it) } }

    suspend fun getUserCalendars(): List<ChimeCalendar> =
        suspendCoroutine { continuation -> getUserCalendars { continuation.resume(it) } }

    fun findCalendar(account: String, callback: (ChimeCalendar?) -> Unit)

    fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit)

    fun getCalendarsInfo(): LiveData<CalendarsStateInfo>

    fun signInCalendar(type: CalendarType)

    fun signOutCalendar(type: CalendarType)

    fun isSignedIn(type: CalendarType): Boolean

    /**
     * Events starting between the dates, of the calendar of [ownerAccount] or of all calendars if it is null.
     */
    fun getEventsWithinDates(ownerAccount: String?, dateStart: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getCurrentlyRunningEvents(ownerAccount: String?, callback: (List<ChimeCalendarEvent>) -> Unit)

    /**
     * Events overlapping the time between the dates.
     */
    fun getOverlapEvents(dateStart: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)

    /**
     * Events ending at most [toleranceMillis] before [dateStart] or starting at most [toleranceMillis] after [dateEnd].
     */
    fun getCloseTogetherEvents(dateStart: Date, dateEnd: Date, toleranceMillis: Long, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getUIInterface(): ChimeCalendarUI
}
