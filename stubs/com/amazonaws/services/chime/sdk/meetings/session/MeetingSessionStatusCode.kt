package com.amazonaws.services.chime.sdk.meetings.session

enum class MeetingSessionStatusCode(val value: Int) {
    OK(0),
    AudioJoinedFromAnotherDevice(2),
    AudioDisconnectAudio(3),
    AudioCallEnded(6),
    AudioServerHungup(7);
}
