// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the session status codes.
package com.amazonaws.services.chime.sdk.meetings.session

enum class MeetingSessionStatusCode(val value: Int) {
    OK(0),
    AudioJoinedFromAnotherDevice(2),
    AudioDisconnectAudio(3),
    AudioCallEnded(6),
    AudioServerHungup(7);
}
