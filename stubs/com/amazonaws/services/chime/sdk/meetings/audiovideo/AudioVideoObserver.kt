// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the observer of a session's audio and video state.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus

interface AudioVideoObserver {
    fun onAudioSessionStartedConnecting(reconnecting: Boolean)

    fun onAudioSessionStarted(reconnecting: Boolean)

    fun onAudioSessionDropped()

    fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus)

    fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus)

    fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus)
}
