/*
 * Lays a full-size video view and a centred white name label in one frame, and switches them
 * between three states: a shared screen, the active speaker's video or name, and nothing. In the
 * gallery mode it empties itself and drives an attached floating speaker view instead. Every video
 * change goes through the passed view binder, which binds or unbinds the video views. The two
 * tracked tiles are never both set, because each show method clears the one it does not use, and
 * the has-methods report them.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder.VideoPriority
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.data.VideoStreamView

/**
 * The large view of the speaker view (the active speaker's video or name, or the shared screen); in the gallery
 * view the active speaker floats in the [ChimeFloatingSpeakerView] instead.
 */
class ActiveSpeakerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val videoView = VideoStreamView(context)
    private val nameView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }
    /**
     * Stays null until setFloatingSpeakerView; until then showFloatingActiveSpeaker only empties
     * the large view.
     */
    private var floatingSpeakerView: ChimeFloatingSpeakerView? = null
    /**
     * Set only by the speaker methods and cleared by showScreenSharing and clearView;
     * hasActiveSpeakerVideo reads it.
     */
    private var activeVideo: VideoCollectionTile? = null
    private var screenSharingVideo: VideoCollectionTile? = null

    init {
        // The video fills the frame and the name, added second, is drawn centred above it.
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setFloatingSpeakerView(view: ChimeFloatingSpeakerView, viewBinder: MeetingViewBinder) {
        // The previous floating view's video is unbound before the new view replaces it; the new
        // view starts hidden.
        floatingSpeakerView?.let { viewBinder.unbindView(it.getVideoView()) }
        floatingSpeakerView = view
        view.visibility = View.GONE
    }

    /** Shows the shared screen large. */
    fun showScreenSharing(tile: VideoCollectionTile, viewBinder: MeetingViewBinder) {
        // The floating view is hidden first, so the speaker never shows in both places at once.
        hideFloatingSpeaker(viewBinder)
        screenSharingVideo = tile
        activeVideo = null
        showVideo(tile, viewBinder)
        nameView.visibility = View.GONE
    }

    fun hasScreenSharingVideo(): Boolean = screenSharingVideo != null

    /** Shows the attendee's video large, or the name when the attendee has no video. */
    fun showActiveSpeaker(attendee: RosterAttendee, viewBinder: MeetingViewBinder) {
        hideFloatingSpeaker(viewBinder)
        screenSharingVideo = null
        // A null tile means the attendee has no video, so the large video view is unbound and
        // hidden and the name shows in its place.
        val tile = viewBinder.findActiveVideo(attendee.attendeeId, VideoPriority.ATTENDEE)
        activeVideo = tile
        if (tile != null) {
            showVideo(tile, viewBinder)
            nameView.visibility = View.GONE
        } else {
            viewBinder.unbindView(videoView)
            videoView.visibility = View.GONE
            nameView.text = attendee.attendeeName
            nameView.visibility = View.VISIBLE
        }
    }

    /** Shows the attendee in the floating view over the gallery. */
    fun showFloatingActiveSpeaker(attendee: RosterAttendee, viewBinder: MeetingViewBinder) {
        screenSharingVideo = null
        // The large view is emptied before the floating one is filled.
        viewBinder.unbindView(videoView)
        videoView.visibility = View.GONE
        nameView.visibility = View.GONE
        // Without a floating view it returns here, so activeVideo keeps its previous value.
        val floating = floatingSpeakerView ?: return
        val tile = viewBinder.findActiveVideo(attendee.attendeeId, VideoPriority.ATTENDEE)
        activeVideo = tile
        floating.setSpeakerName(attendee.attendeeName)
        // The name shows when there is no video or the video is remote; for the local tile only
        // the video shows.
        floating.showNameView(tile == null || !tile.videoTileState.isLocalTile)
        floating.showVideoView(tile != null)
        if (tile != null) {
            viewBinder.bindView(floating.getVideoView(), tile)
        } else {
            viewBinder.unbindView(floating.getVideoView())
        }
        floating.visibility = View.VISIBLE
    }

    fun hasActiveSpeakerVideo(): Boolean = activeVideo != null

    /**
     * Resets both tracked tiles and hides the large view and the floating view, so both
     * has-methods return false afterwards.
     */
    fun clearView(viewBinder: MeetingViewBinder) {
        activeVideo = null
        screenSharingVideo = null
        viewBinder.unbindView(videoView)
        videoView.visibility = View.GONE
        nameView.visibility = View.GONE
        hideFloatingSpeaker(viewBinder)
    }

    private fun showVideo(tile: VideoCollectionTile, viewBinder: MeetingViewBinder) {
        videoView.visibility = View.VISIBLE
        viewBinder.bindView(videoView, tile)
    }

    private fun hideFloatingSpeaker(viewBinder: MeetingViewBinder) {
        floatingSpeakerView?.let {
            viewBinder.unbindView(it.getVideoView())
            it.visibility = View.GONE
        }
    }
}
