// Stand-in for the Amazon Chime SDK for Android (not served by any registry): a message of the realtime data channel.
package com.amazonaws.services.chime.sdk.meetings.realtime.datamessage

/**
 * A message sent over the meeting's realtime data channel on a [topic].
 */
data class DataMessage(
    val timestampMs: Long,
    val topic: String,
    val data: ByteArray,
    val senderAttendeeId: String,
    val senderExternalUserId: String,
    val throttled: Boolean = false
) {
    fun text(): String = String(data, Charsets.UTF_8)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataMessage) return false
        return timestampMs == other.timestampMs && topic == other.topic && data.contentEquals(other.data) &&
                senderAttendeeId == other.senderAttendeeId && senderExternalUserId == other.senderExternalUserId &&
                throttled == other.throttled
    }

    override fun hashCode(): Int {
        var result = timestampMs.hashCode()
        result = 31 * result + topic.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + senderAttendeeId.hashCode()
        return result
    }
}
