// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the configuration of a meeting session.
package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionConfiguration(
    val meetingId: String,
    val externalMeetingId: String?,
    val credentials: MeetingSessionCredentials,
    val urls: MeetingSessionURLs
)
