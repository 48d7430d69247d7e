/*
 * Chime account data set from native code; every field defaults to an empty string, false or zero.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

data class ChimeAccount @JNI constructor(
    @field:JNI val id: String = "",
    @field:JNI val cloudUsername: String = "",
    @field:JNI val displayName: String = "",
    @field:JNI val joinAsMuted: Boolean = false,
    @field:JNI val personalMeetingId: Long = 0L,
    @field:JNI val version: Long = 0L
)
