// Stand-in for the Amazon Chime SDK for Android (not served by any registry): its default active speaker policy.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector

/**
 * Smooths each attendee's score: it rises with [speakerWeight] while the attendee speaks and decays otherwise.
 */
class DefaultActiveSpeakerPolicy(
    private val speakerWeight: Double = 0.9,
    private val cutoffThreshold: Double = 0.01,
    private val takeoverRate: Double = 0.2
) : ActiveSpeakerPolicy {
    private val speakerScores = mutableMapOf<String, Double>()

    override fun calculateScore(attendeeId: String, volume: Int): Double {
        val isSpeaking = if (volume > 0) 1.0 else 0.0
        val score = (speakerScores[attendeeId] ?: 0.0) * speakerWeight + isSpeaking * (1 - speakerWeight)
        speakerScores[attendeeId] = score
        for ((otherId, otherScore) in speakerScores) {
            if (otherId != attendeeId) {
                speakerScores[otherId] = (otherScore - takeoverRate * isSpeaking).coerceAtLeast(0.0)
            }
        }
        return if (score < cutoffThreshold) 0.0 else score
    }

    override fun prioritizeVideoSendBandwidthForActiveSpeaker(): Boolean = false
}
