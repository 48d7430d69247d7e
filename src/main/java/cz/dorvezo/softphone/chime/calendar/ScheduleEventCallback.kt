package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderInterface

/**
 * Called when the calendar app's scheduling screen returns: asks the provider for the event stored by it.
 */
internal class ScheduleEventCallback(
    private val provider: CalendarProviderInterface,
    private val callback: (ChimeCalendarEvent?) -> Unit
) : () -> Unit {
    override fun invoke() {
        provider.onEventScheduled(callback)
    }
}
