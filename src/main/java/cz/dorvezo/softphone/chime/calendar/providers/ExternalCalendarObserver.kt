package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ProviderState

/**
 * Receives the changes of an external calendar of the type [calendarType].
 */
interface ExternalCalendarObserver {
    val calendarType: CalendarType

    @JNI
    fun onEventsUpdated(update: CalendarEventsUpdate)

    @JNI
    fun onStateChanged(state: ProviderState)
}
