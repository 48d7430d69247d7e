// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the state of a video tile.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/**
 * A video stream of the meeting; the content share of an attendee has the attendee id "<attendeeId>#content".
 */
data class VideoTileState(
    val tileId: Int,
    val attendeeId: String,
    val videoStreamContentWidth: Int,
    val videoStreamContentHeight: Int,
    val pauseState: VideoPauseState,
    val isLocalTile: Boolean
) {
    val isContent: Boolean = attendeeId.endsWith(CONTENT_SUFFIX)

    companion object {
        const val CONTENT_SUFFIX = "#content"
    }
}
