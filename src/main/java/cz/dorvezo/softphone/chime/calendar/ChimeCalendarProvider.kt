/*
 * Gives one entry point to the calendars of all services. It covers sign-in state, event queries
 * over date ranges, and the calendar apps' screens through getUIInterface. Queries report through
 * callbacks. The two suspend members wrap the callback forms, so coroutine code can await a
 * calendar or the calendar list.
 */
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

    /**
     * Suspends until the callback form reports. Each implementation must call the callback exactly
     * once: a second resume throws, and no call leaves the coroutine suspended.
     */
    suspend fun findCalendar(account: String): ChimeCalendar? =
        suspendCoroutine { continuation -> findCalendar(account) { continuation.resume(it) } }

    /**
     * Same wrapping as above, for the full list of the user's calendars.
     */
    suspend fun getUserCalendars(): List<ChimeCalendar> =
        suspendCoroutine { continuation -> getUserCalendars { continuation.resume(it) } }

    fun findCalendar(account: String, callback: (ChimeCalendar?) -> Unit)

    fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit)

    /**
     * LiveData of the providers' states, one per calendar type.
     */
    fun getCalendarsInfo(): LiveData<CalendarsStateInfo>

    fun signInCalendar(type: CalendarType)

    fun signOutCalendar(type: CalendarType)

    fun isSignedIn(type: CalendarType): Boolean

    fun getEventsWithinDates(ownerAccount: String?, dateStart: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getCurrentlyRunningEvents(ownerAccount: String?, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getOverlapEvents(dateStart: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getCloseTogetherEvents(dateStart: Date, dateEnd: Date, toleranceMillis: Long, callback: (List<ChimeCalendarEvent>) -> Unit)

    /**
     * The screens are reached only through this object, so UI actions stay apart from the data
     * queries above.
     */
    fun getUIInterface(): ChimeCalendarUI
}
