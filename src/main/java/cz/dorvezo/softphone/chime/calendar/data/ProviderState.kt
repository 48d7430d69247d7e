package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/**
 * State of a calendar provider: signed out, synchronising its calendars or ready.
 */
@JNI
enum class ProviderState {
    LoggedOut,
    Syncing,
    Available
}
