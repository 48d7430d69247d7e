// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the attendee credentials of a session.
package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionCredentials(
    val attendeeId: String,
    val externalUserId: String,
    val joinToken: String
)
