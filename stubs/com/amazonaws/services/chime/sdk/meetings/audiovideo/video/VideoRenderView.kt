// Stand-in for the Amazon Chime SDK for Android (not served by any registry): a view that renders a video tile.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/**
 * A view that shows the video of the tile bound to it.
 */
interface VideoRenderView {
    /** Called when a tile is bound to the view (null when it is unbound). */
    fun onTileBound(tileState: VideoTileState?)
}
