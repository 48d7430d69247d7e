package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * Outcome of a Chime backend request: [errorCode] is the HTTP status of a failed request, [reason] why a join was refused.
 */
data class StatusInfo @JNI constructor(
    @field:JNI val success: Boolean,
    @field:JNI val errorCode: Int = 0,
    @field:JNI val message: String = "",
    @field:JNI val reason: FailureReason = FailureReason.None
)
