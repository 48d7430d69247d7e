// Stand-in for the Amazon Chime SDK for Android (not served by any registry): an attendee of a meeting.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

/**
 * An attendee of the meeting: the Chime attendee id and the external user id the backend gave it.
 */
data class AttendeeInfo(val attendeeId: String, val externalUserId: String) : Comparable<AttendeeInfo> {
    override fun compareTo(other: AttendeeInfo): Int = attendeeId.compareTo(other.attendeeId)
}
