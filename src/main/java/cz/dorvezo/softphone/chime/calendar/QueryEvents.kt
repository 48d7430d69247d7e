/*
 * Builds the coroutine block that runs an event query across providers. It first narrows to one
 * calendar type when an account is given, then merges every matching provider's results into one
 * callback.
 */
package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a block for a caller to launch, so nothing is queried until it runs in a CoroutineScope.
 */
internal fun QueryEvents(
    account: String?,
    providers: ChimeCalendarProviders,
    callback: (List<ChimeCalendarEvent>) -> Unit,
    selection: String,
    arguments: Array<String>?
): suspend CoroutineScope.() -> Unit = {
    val calendarType = if (account.isNullOrEmpty()) null else providers.findCalendar(account)?.calendarType
    if (!account.isNullOrEmpty() && calendarType == null) {
        // An account was named but no calendar of any provider has it, so the result is empty.
        callback(emptyList())
    } else {
        val events = mutableListOf<ChimeCalendarEvent>()
        // The providers are queried one after another, each awaited before the next. Every
        // provider also needs access granted.
        providers.calendarProviders.toList()
            .filter { it.hasAccess() && (calendarType == null || it.calendarType == calendarType) }
            .forEach { events.addAll(it.queryEvents(selection, arguments?.copyOf())) }
        callback(events)
    }
}
