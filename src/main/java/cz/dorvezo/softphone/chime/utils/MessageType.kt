package cz.dorvezo.softphone.chime.utils

/**
 * The kinds of messages the app's attendees send each other over the meeting's data channel.
 */
enum class MessageType(val type: String) {
    CHAT_MESSAGE("chatMessage"),
    TOGGLE_MIC("toggleMic"),
    TOGGLE_VIDEO("toggleVideo"),
    KICK_ATTENDEE("kickAttendee"),
    TERMINATE_MEETING("terminateMeeting"),
    MEETING_LOCKED("meetingLocked"),
    SCREEN_SHARING_LOCKED("screenSharingLocked"),
    PERMISSION_CHANGED("permissionChanged");

    companion object {
        fun from(type: String?): MessageType? = values().firstOrNull { it.type == type }
    }
}
