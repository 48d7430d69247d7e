package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ProviderState

/**
 * States of the app's calendar providers, kept by their calendar type; [internal] is changed by the providers.
 */
class CalendarsStateInfo {
    internal val internal = mutableMapOf<CalendarType, ProviderState>()

    val states: Map<CalendarType, ProviderState>
        get() = internal

    /**
     * @return true if a calendar provider is synchronising
     */
    fun isAnySync(): Boolean = internal.values.any { it == ProviderState.Syncing }

    /**
     * @return true if no signed in calendar provider is synchronising
     */
    fun isAllAvailable(): Boolean = !isAnySync()
}
