/*
 * Runs as the callback of an event query. It looks for the event with the same id in the result
 * and launches the provider's intent for it. When the event is missing or no app takes the intent,
 * it opens the calendar at the event's start instead.
 */
package cz.dorvezo.softphone.chime.calendar

import android.content.ActivityNotFoundException
import android.content.Intent
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderInterface

/**
 * Shows the looked up event in its calendar app; if it is not stored any more, opens the calendar at its date.
 */
internal class OpenEventCallback(
    private val provider: CalendarProviderInterface,
    private val event: ChimeCalendarEvent,
    private val calendarUI: ChimeCalendarUI
) : (List<ChimeCalendarEvent>) -> Unit {
    override fun invoke(events: List<ChimeCalendarEvent>) {
        // Matching by id picks the wanted event out of a result that may hold others.
        val storedEvent = events.firstOrNull { it.id == event.id }
        if (storedEvent == null) {
            calendarUI.openCalendar(event.ownerAccount, event.eventStartDate)
            return
        }
        // When the provider has no intent for the event, nothing is opened and there is no
        // fallback.
        val intent = provider.getEventIntent(storedEvent) ?: return
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an activity.
            AndroidUtil.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            calendarUI.openCalendar(event.ownerAccount, event.eventStartDate)
        }
    }
}
