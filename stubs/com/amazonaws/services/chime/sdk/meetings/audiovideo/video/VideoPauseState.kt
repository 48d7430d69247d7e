package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

enum class VideoPauseState(val value: Int) {
    Unpaused(0),
    PausedByUserRequest(1),
    PausedForPoorConnection(2);
}
