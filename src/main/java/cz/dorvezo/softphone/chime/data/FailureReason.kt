package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * Why the backend refused to let the user join a meeting.
 */
@JNI
enum class FailureReason {
    None,
    PasswordRequired,
    ModeratorPresenceRequired,
    CidOrNetworkMismatch,
    MeetingSessionLocked,
    Blacklist
}
