package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionStatus(val statusCode: MeetingSessionStatusCode?)
