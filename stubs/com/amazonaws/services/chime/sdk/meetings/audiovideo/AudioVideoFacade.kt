// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the audio and video controls of a meeting session.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerPolicy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture.VideoCaptureSource
import com.amazonaws.services.chime.sdk.meetings.device.DeviceController
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessageObserver

/**
 * Controls the audio and video of a meeting session.
 */
interface AudioVideoFacade : DeviceController {
    fun start()

    fun stop()

    fun startLocalVideo(source: VideoCaptureSource)

    fun stopLocalVideo()

    fun startRemoteVideo()

    fun stopRemoteVideo()

    fun addAudioVideoObserver(observer: AudioVideoObserver)

    fun removeAudioVideoObserver(observer: AudioVideoObserver)

    fun addRealtimeObserver(observer: RealtimeObserver)

    fun removeRealtimeObserver(observer: RealtimeObserver)

    /** @return false when the session has not started */
    fun realtimeLocalMute(): Boolean

    fun realtimeLocalUnmute(): Boolean

    /** Sends [data] (a String, a ByteArray or an object turned to its string) to the other attendees on [topic]. */
    fun realtimeSendDataMessage(topic: String, data: Any, lifetimeMs: Int = 0)

    fun addRealtimeDataMessageObserver(topic: String, observer: DataMessageObserver)

    fun removeRealtimeDataMessageObserverFromTopic(topic: String)

    /** @return whether voice focus could be switched (only in a started session) */
    fun realtimeSetVoiceFocusEnabled(enabled: Boolean): Boolean

    fun realtimeIsVoiceFocusEnabled(): Boolean

    fun addVideoTileObserver(observer: VideoTileObserver)

    fun removeVideoTileObserver(observer: VideoTileObserver)

    fun bindVideoView(videoView: VideoRenderView, tileId: Int)

    fun unbindVideoView(tileId: Int)

    fun addActiveSpeakerObserver(policy: ActiveSpeakerPolicy, observer: ActiveSpeakerObserver)

    fun removeActiveSpeakerObserver(observer: ActiveSpeakerObserver)
}
