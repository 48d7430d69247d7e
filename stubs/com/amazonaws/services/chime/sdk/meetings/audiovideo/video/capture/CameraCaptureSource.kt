package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture

interface CameraCaptureSource : VideoCaptureSource {
    /** Switches between the front and the back camera. */
    fun switchCamera()
}
