package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RecordingStatus

/**
 * The recording state of the meeting, where the recording is stored and whether this user started it.
 */
data class RecordingInfo(
    val status: RecordingStatus,
    val path: String,
    val isCurrentUser: Boolean = false
) {
    val isRecordingActive: Boolean
        get() = status != RecordingStatus.notRecording
}
