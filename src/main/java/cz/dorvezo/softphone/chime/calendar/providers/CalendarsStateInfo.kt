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

    fun isAnySync(): Boolean = internal.values.any { it == ProviderState.Syncing }

    fun isAllAvailable(): Boolean = !isAnySync()
}
