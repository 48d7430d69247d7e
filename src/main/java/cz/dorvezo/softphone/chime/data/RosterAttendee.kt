package cz.dorvezo.softphone.chime.data

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import cz.dorvezo.softphone.chime.role.UserRole

/**
 * An attendee in the meeting's roster. Its content share (Chime attendee "<id>#content") belongs to the same entry.
 */
data class RosterAttendee(
    val attendeeId: String,
    val attendeeName: String,
    val userId: String,
    val isSelf: Boolean,
    val role: UserRole = UserRole.NONE,
    val isMuted: Boolean = false,
    val signalStrength: SignalStrength = SignalStrength.High,
    val active: Boolean = false,
    val isPinned: Boolean = false
) {
    val isActiveSpeaker: Boolean
        get() = active

    companion object {
        /** The roster id of a Chime attendee: the content share counts as its sharer. */
        fun getAttendeeId(chimeAttendeeId: String): String =
            chimeAttendeeId.removeSuffix(VideoTileState.CONTENT_SUFFIX)

        /** The account id in an external user id "ROLE#accountId". */
        fun getUserId(externalUserId: String): String = externalUserId.substringAfter('#')

        fun create(attendeeName: String, isSelf: Boolean, attendee: AttendeeInfo): RosterAttendee =
            RosterAttendee(
                getAttendeeId(attendee.attendeeId),
                attendeeName,
                getUserId(attendee.externalUserId),
                isSelf,
                UserRole.from(attendee.externalUserId)
            )
    }
}
