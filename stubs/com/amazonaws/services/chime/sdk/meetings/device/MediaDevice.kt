// Stand-in for the Amazon Chime SDK for Android (not served by any registry): an audio route or camera.
package com.amazonaws.services.chime.sdk.meetings.device

/**
 * An audio route or a camera; [order] sorts the audio routes the way the SDK lists them.
 */
data class MediaDevice(val label: String, val type: MediaDeviceType, val id: String = "") {
    val order: Int = when (type) {
        MediaDeviceType.AUDIO_BLUETOOTH -> 0
        MediaDeviceType.AUDIO_WIRED_HEADSET -> 1
        MediaDeviceType.AUDIO_BUILTIN_SPEAKER -> 2
        MediaDeviceType.AUDIO_HANDSET -> 3
        else -> 99
    }

    override fun toString(): String = label
}
