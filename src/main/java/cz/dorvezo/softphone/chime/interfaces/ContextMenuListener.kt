/*
 * Moderator actions from an attendee's context menu, each keyed by roster attendee id. For
 * pinning, pin says whether to pin or unpin.
 */
package cz.dorvezo.softphone.chime.interfaces

/**
 * The moderator actions of an attendee's context menu.
 */
interface ContextMenuListener {
    fun onMuteMicClicked(attendeeId: String)

    fun onDisableCameraClicked(attendeeId: String)

    fun onAssignModeratorClicked(attendeeId: String)

    fun onUnAssignModeratorClicked(attendeeId: String)

    fun onKickUserClicked(attendeeId: String)

    fun onPinAttendeeClicked(attendeeId: String, pin: Boolean = false)
}
