package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

/**
 * One attempt of the user to join a meeting (the meetings history).
 */
data class ChimeMeetingAttempt @JNI constructor(
    @field:JNI val meetingId: Long,
    @field:JNI val meetingName: String,
    @field:JNI val createdAt: Timestamp
)
