// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the observer of the active speakers.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo

interface ActiveSpeakerObserver {
    /** How often [onActiveSpeakerScoreChanged] is called, null for never. */
    val scoreCallbackIntervalMs: Int?

    /** The attendees speaking now, the most active first. */
    fun onActiveSpeakerDetected(attendeeInfo: Array<AttendeeInfo>)

    fun onActiveSpeakerScoreChanged(scores: Map<AttendeeInfo, Double>)
}
