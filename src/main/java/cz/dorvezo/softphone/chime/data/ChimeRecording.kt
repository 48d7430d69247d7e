/*
 * Holds a meeting recording set from native code: its meeting, file name and URL, creation and
 * expiry timestamps, and state.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

data class ChimeRecording @JNI constructor(
    @field:JNI val meetingId: Long,
    @field:JNI val meetingName: String,
    @field:JNI val url: String,
    @field:JNI val fileName: String,
    @field:JNI val createdAt: Timestamp,
    @field:JNI val expiresAt: Timestamp,
    @field:JNI val state: RecordingState
)
