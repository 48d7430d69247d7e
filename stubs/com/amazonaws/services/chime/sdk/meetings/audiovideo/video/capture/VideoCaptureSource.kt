package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture

import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice

/**
 * A source of the local video that is sent to the meeting.
 */
interface VideoCaptureSource {
    val device: MediaDevice?

    val isCapturing: Boolean

    fun start()

    fun stop()
}
