package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar

/**
 * Passes the first of the found calendars to [callback].
 */
internal class FindCalendarCallback(private val callback: (ChimeCalendar?) -> Unit) : (List<ChimeCalendar>) -> Unit {
    override fun invoke(calendars: List<ChimeCalendar>) {
        callback(calendars.firstOrNull())
    }
}
