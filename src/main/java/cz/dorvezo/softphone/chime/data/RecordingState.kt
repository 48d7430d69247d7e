package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * State of a recording in the user's list: being made, being processed, ready to download or failed.
 */
@JNI
enum class RecordingState {
    Unknown,
    Starting,
    Started,
    Processing,
    Completed,
    Error
}
