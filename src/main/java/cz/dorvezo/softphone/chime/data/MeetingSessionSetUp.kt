package cz.dorvezo.softphone.chime.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * This class helps to put all the Meeting details into one object
 */
@Parcelize
data class MeetingSessionSetUp(
    val userId: String,
    val meetingRoom: ChimeMeetingRoom,
    val joinInfo: ChimeJoinMeetingInfo,
    val joinAsMuted: Boolean,
    val attendees: List<ChimeMeetingAttendee>
) : Parcelable
