// Stand-in for the Amazon Chime SDK for Android (not served by any registry): a camera video source.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture

interface CameraCaptureSource : VideoCaptureSource {
    /** Switches between the front and the back camera. */
    fun switchCamera()
}
