package cz.dorvezo.softphone.chime.data

/**
 * The roster ids of the attendee who speaks now and of the one who spoke before.
 */
data class AudioFocusInfo(val focusedId: String?, val previousFocusedId: String?)
