package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import java.util.Date

/**
 * The calendar apps' screens: scheduling and showing events.
 */
interface ChimeCalendarUI {

    /**
     * Lets the user schedule the event in the app of its calendar; callback gets the stored event or null.
     */
    fun scheduleEvent(event: ChimeCalendarEvent, callback: (ChimeCalendarEvent?) -> Unit)

    fun openEvent(event: ChimeCalendarEvent)

    /**
     * Opens the calendar of [account] at the date.
     */
    fun openCalendar(account: String, date: Date)

    fun isUIAvailable(calendarType: CalendarType): Boolean
}
