/*
 * Hands events to external calendar apps. scheduleEvent reports the stored event, or null, through
 * its callback, while openEvent and openCalendar only launch screens. isUIAvailable tells whether
 * a calendar type's app can be shown.
 */
package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import java.util.Date

/**
 * The calendar apps' screens: scheduling and showing events.
 */
interface ChimeCalendarUI {

    fun scheduleEvent(event: ChimeCalendarEvent, callback: (ChimeCalendarEvent?) -> Unit)

    fun openEvent(event: ChimeCalendarEvent)

    fun openCalendar(account: String, date: Date)

    fun isUIAvailable(calendarType: CalendarType): Boolean
}
