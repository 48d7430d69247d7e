// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the observer of the video tiles.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

interface VideoTileObserver {
    fun onVideoTileAdded(tileState: VideoTileState)

    fun onVideoTileRemoved(tileState: VideoTileState)

    fun onVideoTilePaused(tileState: VideoTileState)

    fun onVideoTileResumed(tileState: VideoTileState)
}
