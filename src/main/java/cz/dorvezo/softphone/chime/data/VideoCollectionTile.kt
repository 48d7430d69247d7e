package cz.dorvezo.softphone.chime.data

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoPauseState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState

/**
 * A video of the meeting and the view that shows it now, if any.
 */
data class VideoCollectionTile(val videoTileState: VideoTileState) {
    var videoRenderView: VideoStreamView? = null

    val isContent: Boolean
        get() = videoTileState.isContent

    /** Whether the video runs (not paused). */
    val isActive: Boolean
        get() = videoTileState.pauseState == VideoPauseState.Unpaused

    /** The roster id of the attendee the video belongs to. */
    val attendeeId: String
        get() = RosterAttendee.getAttendeeId(videoTileState.attendeeId)
}
