package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/**
 * A calendar of the user, in the calendar service [calendarType], owned by the account [ownerAccount].
 */
data class ChimeCalendar @JNI constructor(
    @field:JNI val id: String,
    @field:JNI val name: String,
    @field:JNI val ownerAccount: String,
    @field:JNI val calendarType: CalendarType
)
