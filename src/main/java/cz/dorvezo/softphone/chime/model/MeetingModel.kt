/*
 * Keeps per-meeting state: identifiers taken from the join info, a roster keyed by string, a set
 * of video tiles, media devices and a camera source. The session is supplied after construction
 * through setMeetingSession, and the credential, session-id and audio-video getters read from it,
 * so calling them first throws because the field is lateinit.
 */
package cz.dorvezo.softphone.chime.model

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture.CameraCaptureSource
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials

import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile

class MeetingModel(initialSetUp: MeetingSessionSetUp) {
    val meetingId = initialSetUp.joinInfo.externalMeetingId
    /**
     * For an external meeting id "abc", this yields "meeting-topic-abc".
     */
    val meetingTopic = "meeting-topic-%s".format(initialSetUp.joinInfo.externalMeetingId)
    val initialSetUp = initialSetUp
    /**
     * Starts at 0, and only this class can change it.
     */
    var localTileId: Int = 0
        private set
    private lateinit var meetingSession: MeetingSession
    var selfAttendeeId: String? = null
    /**
     * Putting an existing key replaces that attendee.
     */
    val currentRoster = mutableMapOf<String, RosterAttendee>()
    /**
     * Being a set, an equal tile added twice is kept once.
     */
    val videoTileStates = mutableSetOf<VideoCollectionTile>()
    var currentMediaDevices: List<MediaDevice> = listOf()
    var isUsingCameraCaptureSource: Boolean = true
    /**
     * Reading this before it is assigned throws.
     */
    lateinit var cameraCaptureSource: CameraCaptureSource

    fun setMeetingSession(meetingSession: MeetingSession) {
        this.meetingSession = meetingSession
    }

    fun getCredentials(): MeetingSessionCredentials {
        return meetingSession.configuration.credentials
    }

    fun getSessionId(): String {
        return meetingSession.configuration.meetingId
    }

    fun getAudioVideo(): AudioVideoFacade {
        return meetingSession.audioVideo
    }
}
