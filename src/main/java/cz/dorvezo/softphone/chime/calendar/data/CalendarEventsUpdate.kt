package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/**
 * Result of a synchronisation with an external calendar: the ids of the events changed by it.
 */
class CalendarEventsUpdate @JNI constructor(
    @field:JNI val isSuccess: Boolean,
    @field:JNI val recentIds: Array<String>
) {
    val totalCount: Int
        get() = recentIds.size
}
