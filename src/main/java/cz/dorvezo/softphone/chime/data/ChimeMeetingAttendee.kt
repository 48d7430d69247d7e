package cz.dorvezo.softphone.chime.data

import android.os.Parcelable
import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.role.UserRole
import kotlinx.parcelize.Parcelize

/**
 * An attendee of a meeting as the backend knows it: the Chime [attendeeId], the Chime account [userId] and the name.
 */
@Parcelize
data class ChimeMeetingAttendee @JNI constructor(
    @field:JNI val attendeeId: String,
    @field:JNI val userId: String,
    @field:JNI val displayName: String,
    @field:JNI val role: UserRole = UserRole.NONE
) : Parcelable
