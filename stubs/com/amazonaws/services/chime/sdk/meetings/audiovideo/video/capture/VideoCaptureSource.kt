// Stand-in for the Amazon Chime SDK for Android (not served by any registry): a source of the local video.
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
