package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

interface VideoTileObserver {
    fun onVideoTileAdded(tileState: VideoTileState)

    fun onVideoTileRemoved(tileState: VideoTileState)

    fun onVideoTilePaused(tileState: VideoTileState)

    fun onVideoTileResumed(tileState: VideoTileState)
}
