package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * Recording status of a running meeting.
 */
@JNI
enum class RecordingStatus {
    notRecording,
    Starting,
    Running
}
