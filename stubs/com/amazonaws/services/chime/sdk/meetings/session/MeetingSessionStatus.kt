// Stand-in for the Amazon Chime SDK for Android (not served by any registry): a session status.
package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionStatus(val statusCode: MeetingSessionStatusCode?)
