package cz.dorvezo.softphone.chime.utils

/**
 * Layout of the meeting screen: every attendee in a grid, or the active speaker large with the others in a strip.
 */
enum class ViewType {
    GALLERY_VIEW,
    SPEAKER_VIEW
}
