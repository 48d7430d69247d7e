// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the media URLs of a session.
package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionURLs(
    val audioFallbackURL: String,
    val audioHostURL: String,
    val turnControlURL: String,
    val signalingURL: String,
    val ingestionURL: String? = null
)
