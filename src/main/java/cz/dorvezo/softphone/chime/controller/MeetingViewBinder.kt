package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.data.VideoStreamView

/**
 * Finds the meeting's videos and binds them to views.
 */
interface MeetingViewBinder {
    /** Which videos of an attendee count. */
    enum class VideoPriority {
        /** The shared screen if the attendee shares one, else the camera. */
        DEFAULT,

        /** Only the camera. */
        ATTENDEE,

        /** Only the shared screen. */
        CONTENT
    }

    fun findActiveVideo(attendeeId: String, priority: VideoPriority = VideoPriority.DEFAULT): VideoCollectionTile?

    fun findPausedVideo(attendeeId: String, priority: VideoPriority = VideoPriority.DEFAULT): VideoCollectionTile?

    fun getActiveVideoCount(priority: VideoPriority = VideoPriority.DEFAULT): Int

    fun getVideoTiles(priority: VideoPriority = VideoPriority.DEFAULT): Collection<VideoCollectionTile>

    /** Shows the tile in the view (the view shows nothing else then). */
    fun bindView(view: VideoStreamView, tile: VideoCollectionTile)

    fun unbindView(view: VideoStreamView)

    fun removeAllViews()
}
