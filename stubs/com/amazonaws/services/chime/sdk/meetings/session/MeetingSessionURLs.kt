package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionURLs(
    val audioFallbackURL: String,
    val audioHostURL: String,
    val turnControlURL: String,
    val signalingURL: String,
    val ingestionURL: String? = null
)
