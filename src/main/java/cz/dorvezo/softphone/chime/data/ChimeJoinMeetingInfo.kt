package cz.dorvezo.softphone.chime.data

import android.os.Parcelable
import cz.dorvezo.ali.JNI
import kotlinx.parcelize.Parcelize

/**
 * The join parameters the Chime backend returns for a meeting: the meeting (Chime's CreateMeeting response)
 * and the attendee created for the user (Chime's CreateAttendee response); the Chime SDK session is built from them.
 */
@Parcelize
data class ChimeJoinMeetingInfo @JNI constructor(
    @field:JNI val meetingId: String = "",
    @field:JNI val externalMeetingId: String = "",
    @field:JNI val mediaRegion: String = "",
    @field:JNI val audioHostUrl: String = "",
    @field:JNI val audioFallbackUrl: String = "",
    @field:JNI val signalingUrl: String = "",
    @field:JNI val turnControlUrl: String = "",
    @field:JNI val eventIngestionUrl: String = "",
    @field:JNI val attendeeId: String = "",
    @field:JNI val externalUserId: String = "",
    @field:JNI val joinToken: String = ""
) : Parcelable
