// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the active speaker scoring policy.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector

/**
 * Turns the attendees' volumes into active speaker scores (0 silent .. 1 loud).
 */
interface ActiveSpeakerPolicy {
    fun calculateScore(attendeeId: String, volume: Int): Double

    fun prioritizeVideoSendBandwidthForActiveSpeaker(): Boolean
}
