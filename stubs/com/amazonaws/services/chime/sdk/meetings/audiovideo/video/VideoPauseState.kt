// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the pause state of a video tile.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

enum class VideoPauseState(val value: Int) {
    Unpaused(0),
    PausedByUserRequest(1),
    PausedForPoorConnection(2);
}
