/*
 * Shows meeting attendees as tiles in a RecyclerView, either as a two-column vertical grid
 * (gallery) or a horizontal strip (speaker), and binds each attendee's video stream through
 * MeetingViewBinder. refreshData, updateItem and updateVideos replace or reorder the internal list
 * so attendees with an active video come first, then start a shared reorder transition before
 * notifying the view. The adapter keeps a reference to its RecyclerView from
 * onAttachedToRecyclerView, so the public update methods must only run after it is attached.
 * Long-pressing a tile opens a moderator context menu that remembers the chosen attendee's id for
 * its click handler, and touching a tile briefly reveals its signal indicator through
 * DisplayHandler.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeTransform
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.viewbinding.ViewBinding
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeAttendeeTileItemBinding
import cz.dorvezo.gui.softphone.databinding.ChimeGalleryTileItemBinding
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoStreamView
import cz.dorvezo.softphone.chime.interfaces.ContextMenuListener
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.utils.showLargeViewAtPosition

class AttendeeAdapter(
    private val viewBinder: MeetingViewBinder,
    private val context: Context?,
    private val listener: ContextMenuListener,
    private val personalMeeting: Boolean
) : RecyclerView.Adapter<AttendeeAdapter.AttendeeHolder>() {
    companion object {
        /**
         * Number of grid columns in gallery mode, shared by the layout manager and the
         * decoration's column maths.
         */
        private const val SPAN_COUNT = 2
        /**
         * Menu item ids 0 to 6 are given to menu.add and matched again in the click listener; the
         * two view type values below are a separate namespace used only by getItemViewType.
         */
        private const val MUTE_MIC = 0
        private const val DISABLE_CAMERA = 1
        private const val ASSIGN_MODERATOR_ACCESS = 2
        private const val UN_ASSIGN_MODERATOR_ACCESS = 3
        private const val KICK_USER = 4
        private const val PIN_ATTENDEE = 5
        private const val UNPIN_ATTENDEE = 6
        private const val GALLERY_VIEW = 0
        private const val SPEAKER_VIEW = 1
    }

    /**
     * Set in onAttachedToRecyclerView; any method that touches it before then throws because it is
     * lateinit.
     */
    private lateinit var parentView: RecyclerView
    /**
     * Refreshed from items whenever refreshData receives a non-empty list; onCreateContextMenu
     * reads its role to decide which actions to offer.
     */
    private lateinit var selfAttendee: RosterAttendee
    private var showOnlyActiveSpeaker = false
    private var currentViewType = ViewType.GALLERY_VIEW
    private val galleryItemDecoration = GalleryItemDecoration()
    private val items: MutableList<RosterAttendee> = mutableListOf()
    private val reorderAnimation = getReorderAnimation()
    /**
     * Attendee id of the tile whose context menu was opened last; the click listener resolves the
     * target by this id rather than by position, so a list refresh between opening and clicking
     * still reaches the same attendee.
     */
    private var attendeeIdCreatedContextMenu = ""
    /**
     * Runs on the main looper so its delayed clear and its notify calls reach the adapter on the
     * UI thread.
     */
    private val signalStrengthDisplay = DisplayHandler(Looper.getMainLooper())

    /**
     * Throws NoSuchElementException if no item is flagged isSelf, so callers only run it on a
     * non-empty list.
     */
    private fun updateSelfAttendee() {
        selfAttendee = items.first { it.isSelf }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        parentView = recyclerView
        // Default item animations are turned off; reordering is animated instead by the
        // reorderAnimation transition started before each notify.
        parentView.itemAnimator = null
        parentView.layoutManager = getLayoutManager(currentViewType)
        if (currentViewType == ViewType.GALLERY_VIEW) parentView.addItemDecoration(
            galleryItemDecoration
        )
    }

    /**
     * Every row has the same type, chosen by the current mode, so a mode change needs a full
     * rebind to inflate the other tile layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (currentViewType) {
            ViewType.GALLERY_VIEW -> GALLERY_VIEW
            ViewType.SPEAKER_VIEW -> SPEAKER_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeeHolder {
        val viewHolder = if (viewType == GALLERY_VIEW) {
            AttendeeHolder(
                ChimeGalleryTileItemBinding.inflate(LayoutInflater.from(context), parent, false)
            )
        } else {
            AttendeeHolder(
                ChimeAttendeeTileItemBinding.inflate(LayoutInflater.from(context), parent, false)
            )
        }
        return viewHolder
    }

    /**
     * Swaps the layout manager and the gallery margins, then rebinds everything so holders are
     * recreated with the matching binding type.
     */
    fun switchViewType(viewType: ViewType) {
        if (currentViewType == viewType) return
        currentViewType = viewType
        parentView.layoutManager = getLayoutManager(viewType)
        when (viewType) {
            ViewType.GALLERY_VIEW -> {
                // The count checks keep the single decoration instance from being added twice or
                // removed when absent.
                if (parentView.itemDecorationCount == 0) {
                    parentView.addItemDecoration(galleryItemDecoration)
                }
            }

            ViewType.SPEAKER_VIEW -> {
                if (parentView.itemDecorationCount > 0) {
                    parentView.removeItemDecoration(galleryItemDecoration)
                }
            }
        }
        // A failure to start the transition, for example if the root view is not a ViewGroup, is
        // ignored so the data change is still notified.
        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (_: Exception) {
        }
        notifyDataSetChanged()
    }

    /**
     * In this mode the list shows at most one tile, the current active speaker, regardless of how
     * many attendees exist.
     */
    fun showOnlyActiveSpeaker(show: Boolean) {
        if (showOnlyActiveSpeaker != show) {
            showOnlyActiveSpeaker = show
            try {
                TransitionManager.beginDelayedTransition(
                    parentView.rootView as ViewGroup,
                    reorderAnimation
                )
            } catch (_: Exception) {
            }
            notifyDataSetChanged()
        }
    }

    /**
     * The priority passed to every findActiveVideo call in binding and sorting, so the same
     * attendee can resolve to a different tile in each mode.
     */
    private fun getVideoPriority(): MeetingViewBinder.VideoPriority {
        return when (currentViewType) {
            ViewType.GALLERY_VIEW -> MeetingViewBinder.VideoPriority.DEFAULT
            ViewType.SPEAKER_VIEW -> MeetingViewBinder.VideoPriority.ATTENDEE
        }
    }

    /**
     * With only the active speaker shown, the count is 1 when any item has isActiveSpeaker and 0
     * otherwise.
     */
    override fun getItemCount(): Int {
        return if (showOnlyActiveSpeaker) {
            if (hasActiveSpeakerItem()) 1 else 0
        } else {
            items.size
        }
    }

    /**
     * Replaces the whole list; an empty collection leaves selfAttendee at its previous value.
     */
    fun refreshData(attendees: Collection<RosterAttendee>) {
        items.clear()
        items.addAll(sortByVideoActive(attendees))
        if (items.size > 0) updateSelfAttendee()
        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (_: Exception) {
        }
        notifyDataSetChanged()
    }

    /**
     * True when the attendee whose menu is open is no longer in the list, or no attendee id is
     * recorded.
     */
    fun shouldHideContextMenu(): Boolean {
        return items.firstOrNull {
            it.attendeeId == attendeeIdCreatedContextMenu
        } == null
    }

    /**
     * Re-sorts the current items after video state changes without replacing them, then rebinds
     * every visible position.
     */
    fun updateVideos() {
        val sortedData: Collection<RosterAttendee> = sortByVideoActive(items)
        items.clear()
        items.addAll(sortedData)
        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (_: Exception) {
        }
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Ignores attendees not in the list; with only the active speaker shown, the item's list index
     * does not match adapter position 0, so the whole set is rebound instead.
     */
    fun updateItem(attendee: RosterAttendee) {
        val position = replaceItem(attendee)
        if (position >= 0) {
            if (showOnlyActiveSpeaker) {
                notifyDataSetChanged()
            } else {
                notifyItemChanged(position)
            }
        }
    }

    /**
     * Matches on attendeeId and returns the replaced index, or -1 when no item has that id.
     */
    private fun replaceItem(newItem: RosterAttendee): Int {
        val replaceIndex = items.indexOfFirst { it.attendeeId == newItem.attendeeId }
        return if (replaceIndex in 0 until items.size) {
            items[replaceIndex] = newItem
            replaceIndex
        } else {
            -1
        }
    }

    /**
     * sortedWith is stable, so only video state moves items: for [A no video, B video, C no video,
     * D video] the result is [B, D, A, C], keeping each group's original order.
     */
    private fun sortByVideoActive(items: Collection<RosterAttendee>): Collection<RosterAttendee> {
        return items.sortedWith { attendee1, attendee2 ->
            val isActiveAttendee1 = viewBinder.findActiveVideo(
                attendee1.attendeeId,
                getVideoPriority()
            ) != null
            val isActiveAttendee2 = viewBinder.findActiveVideo(
                attendee2.attendeeId,
                getVideoPriority()
            ) != null

            when {
                isActiveAttendee1 && !isActiveAttendee2 -> -1
                !isActiveAttendee1 && isActiveAttendee2 -> 1
                else -> 0
            }
        }
    }

    /**
     * In active-speaker mode the position is ignored and the first active speaker is bound;
     * getItemCount returns 0 when there is none, so first does not fail then.
     */
    override fun onBindViewHolder(holder: AttendeeHolder, position: Int) {
        val attendee = if (showOnlyActiveSpeaker) {
            items.first { it.isActiveSpeaker }
        } else {
            items[position]
        }
        val videoTile =
            viewBinder.findActiveVideo(attendee.attendeeId, getVideoPriority())
        val isVideoActive = videoTile != null
        // The name is hidden only when the tile shows a video that is the local one.
        val showAttendeeName = !isVideoActive || !videoTile!!.videoTileState.isLocalTile
        val micState =
            if (attendee.isMuted) R.drawable.ic_mic_muted_chime else R.drawable.ic_mic_unmute_chime
        // A paused video for an attendee with no active video switches the indicator into its low
        // video signal state.
        val showLowVideoSignal = !isVideoActive &&
                viewBinder.findPausedVideo(attendee.attendeeId, getVideoPriority()) != null
        // Strength other than High, or a low video signal, always shows the indicator; a High
        // signal shows it only on the tile last touched, for as long as DisplayHandler keeps that
        // position.
        val isVideoSignalHigh = if (attendee.signalStrength == SignalStrength.High && !showLowVideoSignal) {
            val currentlyHighestAttendee = signalStrengthDisplay.displayPosition
            currentlyHighestAttendee != null && position == currentlyHighestAttendee
        } else {
            true
        }

        val videoTileView: VideoStreamView?
        when (val itemBinding = holder.itemBinding) {
            is ChimeAttendeeTileItemBinding -> {
                videoTileView = itemBinding.videoTileView
                itemBinding.attendeeNameView.text = attendee.attendeeName
                itemBinding.signalIndicatorView.setLowVideoSignal(showLowVideoSignal)
                itemBinding.signalIndicatorView.setSignalStrength(attendee.signalStrength)
                itemBinding.signalIndicatorView.visibility =
                    if (isVideoSignalHigh) View.VISIBLE else View.GONE
                itemBinding.micView.setImageResource(micState)
                itemBinding.activeStateHighlight.visibility =
                    if (attendee.isActiveSpeaker) View.VISIBLE else View.GONE
                itemBinding.videoTileView.visibility =
                    if (isVideoActive) View.VISIBLE else View.GONE
                itemBinding.attendeeNameView.visibility =
                    if (showAttendeeName) View.VISIBLE else View.GONE
                // In the speaker layout the mic icon appears only for muted attendees; INVISIBLE
                // keeps its space in the layout.
                itemBinding.micView.visibility =
                    if (attendee.isMuted) View.VISIBLE else View.INVISIBLE
                itemBinding.attendeeTileBottomShadow.visibility =
                    if (showAttendeeName && isVideoActive) View.VISIBLE else View.GONE
                // The top shadow sits behind the indicator and mic icon, so it appears only over
                // video when one of them is shown.
                itemBinding.attendeeTileTopShadow.visibility =
                    if (isVideoActive && (isVideoSignalHigh || attendee.isMuted)) View.VISIBLE else View.GONE
            }

            is ChimeGalleryTileItemBinding -> {
                // Tile width and height are set on every bind because full-width status depends on
                // the current video count and position.
                val size = getGalleryViewSize(position, isVideoActive)
                itemBinding.galleryTileContainerView.layoutParams.width = size.width
                itemBinding.galleryTileContainerView.layoutParams.height = size.height
                videoTileView = itemBinding.galleryVideoTileView
                itemBinding.galleryAttendeeNameView.text = attendee.attendeeName
                itemBinding.gallerySignalIndicatorView.setLowVideoSignal(showLowVideoSignal)
                itemBinding.gallerySignalIndicatorView.setSignalStrength(attendee.signalStrength)
                itemBinding.gallerySignalIndicatorView.visibility =
                    if (isVideoSignalHigh) View.VISIBLE else View.GONE
                itemBinding.galleryMicViewVideo.setImageResource(micState)
                itemBinding.galleryMicViewAudio.setImageResource(micState)
                itemBinding.galleryActiveStateHighlight.visibility =
                    if (attendee.isActiveSpeaker) View.VISIBLE else View.GONE
                itemBinding.galleryVideoTileView.visibility =
                    if (isVideoActive) View.VISIBLE else View.GONE
                itemBinding.galleryAttendeeNameView.visibility =
                    if (showAttendeeName) View.VISIBLE else View.GONE
                // Over video the video mic icon appears only when muted; without video the audio
                // mic icon is always shown with the current mute state.
                if (isVideoActive) {
                    itemBinding.galleryMicViewVideo.visibility =
                        if (attendee.isMuted) View.VISIBLE else View.INVISIBLE
                    itemBinding.galleryMicViewAudio.visibility = View.INVISIBLE
                } else {
                    itemBinding.galleryMicViewVideo.visibility = View.INVISIBLE
                    itemBinding.galleryMicViewAudio.visibility = View.VISIBLE
                }
                itemBinding.galleryTileBottomShadow.visibility =
                    if (showAttendeeName && isVideoActive) View.VISIBLE else View.GONE
                itemBinding.galleryTileTopShadow.visibility =
                    if (isVideoActive && (isVideoSignalHigh || attendee.isMuted)) View.VISIBLE else View.GONE
            }

            else -> videoTileView = null
        }

        // videoTileView is non-null here because both bindings set it, and videoTile is non-null
        // because isVideoActive checked it.
        if (isVideoActive) {
            viewBinder.bindView(videoTileView!!, videoTile!!)
            // Screen-share tiles and camera tiles get different accessibility descriptions.
            if (videoTile.isContent) {
                videoTileView.contentDescription =
                    AndroidUtil.getResources().getString(R.string.chime_screen_share_cd)
            } else if (!videoTile.isContent) {
                videoTileView.contentDescription =
                    AndroidUtil.getResources().getString(R.string.chime_video_view_cd)
            }
        }
    }

    private fun hasActiveSpeakerItem(): Boolean {
        val activeSpeaker = items.firstOrNull { it.isActiveSpeaker }
        return activeSpeaker != null
    }

    /**
     * @return 1 if the attendee's item is completely visible, 0 if it is not or the attendee is unknown,
     * -1 if no item is completely visible
     */
    fun getItemVisibility(attendeeId: String): Int {
        val position = items.indexOfFirst { it.attendeeId == attendeeId }
        if (position in 0 until items.size) {
            val layoutManager = when (currentViewType) {
                // Both casts give a LinearLayoutManager API, since GridLayoutManager extends it,
                // so the same find calls work in either mode.
                ViewType.GALLERY_VIEW -> parentView.layoutManager as GridLayoutManager
                ViewType.SPEAKER_VIEW -> parentView.layoutManager as LinearLayoutManager
            }
            val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
            if (firstVisible == -1 && lastVisible == -1) return -1
            return if (position in firstVisible..lastVisible) 1 else 0
        }
        return 0
    }

    inner class AttendeeHolder(tileItemBinding: ViewBinding) :
        RecyclerView.ViewHolder(tileItemBinding.root),
        View.OnCreateContextMenuListener {
        val itemBinding: ViewBinding = tileItemBinding
        private var onMenuItemClickListener: MenuItem.OnMenuItemClickListener? = null

        init {
            // ACTION_DOWN reveals the signal indicator on the touched tile for 3000 ms unless that
            // tile already shows it; returning onTouchEvent keeps the normal long press, and so
            // the context menu, working.
            itemBinding.root.setOnTouchListener { view, motionEvent ->
                when (motionEvent?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (adapterPosition != signalStrengthDisplay.displayPosition) {
                            signalStrengthDisplay.displayAtPosition(
                                adapterPosition,
                                3000
                            )
                        }
                    }

                    MotionEvent.ACTION_UP -> view.performClick()
                }
                view.onTouchEvent(motionEvent)
            }
            itemBinding.root.setOnCreateContextMenuListener(this)
            // Shared by every menu item of this holder; the item id picks the listener callback,
            // and the recorded id is cleared afterwards whatever was chosen.
            onMenuItemClickListener = MenuItem.OnMenuItemClickListener { item ->
                item?.let {
                    val selectedAttendee = items.firstOrNull { attendee ->
                        attendee.attendeeId == attendeeIdCreatedContextMenu
                    } ?: return@let
                    val selectedAttendeeId = selectedAttendee.attendeeId

                    when (item.itemId) {
                        MUTE_MIC -> {
                            listener.onMuteMicClicked(selectedAttendeeId)
                        }

                        DISABLE_CAMERA -> {
                            listener.onDisableCameraClicked(selectedAttendeeId)
                        }

                        ASSIGN_MODERATOR_ACCESS -> {
                            listener.onAssignModeratorClicked(selectedAttendeeId)
                        }

                        UN_ASSIGN_MODERATOR_ACCESS -> {
                            listener.onUnAssignModeratorClicked(selectedAttendeeId)
                        }

                        KICK_USER -> {
                            listener.onKickUserClicked(selectedAttendeeId)
                        }

                        PIN_ATTENDEE -> {
                            listener.onPinAttendeeClicked(selectedAttendeeId, true)
                        }

                        UNPIN_ATTENDEE -> {
                            // Unpin uses the callback's default second argument, while pin passes
                            // true.
                            listener.onPinAttendeeClicked(selectedAttendeeId)
                        }

                        else -> {
                        }
                    }
                }
                attendeeIdCreatedContextMenu = ""
                return@OnMenuItemClickListener true
            }
        }

        /**
         * Builds the menu only for moderators or owners acting on another attendee; self or
         * non-moderator long presses record the id but add no items.
         */
        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            val selectedAttendee = if (showOnlyActiveSpeaker) {
                items.first { it.isActiveSpeaker }
            } else {
                // A holder without a valid position produces no menu and records no id.
                items.getOrNull(adapterPosition) ?: return
            }
            val pinnedAttendee = items.firstOrNull { attendee ->
                attendee.attendeeId == selectedAttendee.attendeeId && attendee.isPinned
            }
            attendeeIdCreatedContextMenu = selectedAttendee.attendeeId
            val isModerator = selfAttendee.role == UserRole.MODERATOR
                    || selfAttendee.role == UserRole.OWNER
            val activeVideoTile = viewBinder.findActiveVideo(selectedAttendee.attendeeId)
            // Tracks how many items were added so createMenu can fetch the item it just added with
            // getItem(index).
            var index = 0
            val isContentAttendeeItem = activeVideoTile != null && activeVideoTile.isContent
            val isScreenShared =
                viewBinder.getActiveVideoCount(MeetingViewBinder.VideoPriority.CONTENT) > 0

            if (isModerator && !selectedAttendee.isSelf) {
                menu?.let {
                    // Pin and unpin are hidden while any content share is active.
                    if (!isScreenShared) {
                        if (pinnedAttendee != null) {
                            createMenu(menu, UNPIN_ATTENDEE, R.string.chime_meeting_unpin_attendee, index)
                        } else {
                            createMenu(menu, PIN_ATTENDEE, R.string.chime_meeting_pin_attendee, index)
                        }
                        index += 1
                    }
                    if (!selectedAttendee.isMuted) {
                        createMenu(menu, MUTE_MIC, R.string.lbl_mute, index)
                        index += 1
                    }
                    // Camera can be switched off only when the attendee has an active video that
                    // is not a content share.
                    if (activeVideoTile != null && !isContentAttendeeItem) {
                        createMenu(menu, DISABLE_CAMERA, R.string.chime_meeting_switch_off_camera, index)
                        index += 1
                    }

                    // In non-personal meetings an owner can revoke moderator access, and anyone
                    // allowed here can grant it to an attendee who is not a moderator.
                    if (!personalMeeting && selfAttendee.role == UserRole.OWNER &&
                        selectedAttendee.role == UserRole.MODERATOR
                    ) {
                        createMenu(menu, UN_ASSIGN_MODERATOR_ACCESS, R.string.chime_meeting_un_assign_moderator, index)
                        index += 1
                    }
                    if (!personalMeeting && selectedAttendee.role != UserRole.MODERATOR) {
                        createMenu(menu, ASSIGN_MODERATOR_ACCESS, R.string.chime_meeting_assign_moderator, index)
                        index += 1
                    }
                    // Kick is always the last item, so it needs no index increment.
                    createMenu(menu, KICK_USER, R.string.chime_meeting_kick_user, index)
                }
            }
        }

        private fun createMenu(
            menu: ContextMenu,
            itemId: Int,
            title: Int,
            index: Int
        ) {
            // The group id is the holder's position and the item id is one of the companion
            // constants; order is Menu.NONE, so items appear in insertion order.
            menu.add(adapterPosition, itemId, Menu.NONE, title)
            menu.getItem(index).setOnMenuItemClickListener(onMenuItemClickListener)
        }
    }

    /**
     * Shared by the span lookup, the tile size and the decoration so a full-width tile spans both
     * columns, gets the wide size and full margins.
     */
    private fun isFullWidthItem(position: Int): Boolean {
        val attendee = items[position]
        return viewBinder.findActiveVideo(attendee.attendeeId) != null
                && showLargeViewAtPosition(viewBinder.getActiveVideoCount(), position)
    }

    /**
     *  @return Returns the size for the gallery view items
     */
    private fun getGalleryViewSize(
        position: Int,
        isVideoActive: Boolean
    ): Size {
        // With margin 16 and screen width 1080, a full-width tile is (1080 - 32) / 1 = 1048 wide
        // and 733 high; a half tile uses margin 24, giving (1080 - 48) / 2 = 516 wide and 438
        // high.
        val isFullWidthItem = isFullWidthItem(position)
        val spanCount = if (isFullWidthItem) 1 else 2
        val margin = run {
            val margin = galleryItemDecoration.margin
            if (isFullWidthItem) margin else margin + galleryItemDecoration.margin / 2
        }
        val aspectRatio = if (isFullWidthItem) 0.70f else 0.85f
        val width = (AndroidUtil.getScreenWidth() - ((2 * margin))) / spanCount
        // Tiles without video keep WRAP_CONTENT height and only the width is fixed.
        val height = if (isVideoActive) (width * aspectRatio).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        return Size(width, height)
    }

    /**
     * get the size for a gallery item with speaker view
     */
    fun getGallerySpeakerViewSize(): Size {
        val margin = galleryItemDecoration.margin + galleryItemDecoration.margin / 2
        val innerTileWidth = (AndroidUtil.getScreenWidth() - ((2 * margin))) / 2
        return Size(innerTileWidth, (innerTileWidth * 0.85f).toInt())
    }

    private fun getLayoutManager(type: ViewType): RecyclerView.LayoutManager {
        return when (type) {
            ViewType.GALLERY_VIEW -> {
                GridLayoutManager(context, SPAN_COUNT, RecyclerView.VERTICAL, false)
                    .apply { spanSizeLookup = getGalleryLookUp() }
            }

            else -> {
                // Any mode other than gallery gets a horizontal single-row list.
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            }
        }
    }

    private fun getGalleryLookUp(): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Full-width items take both grid columns; all others take one.
                return if (isFullWidthItem(position)) {
                    2
                } else {
                    1
                }
            }
        }
    }

    /**
     * Animates position and transform changes together over 250 ms with a linear curve; the same
     * instance is reused for every delayed transition.
     */
    private fun getReorderAnimation(): TransitionSet {
        val transitionSet = TransitionSet()
        val changeTransform = ChangeTransform()
        val changeBounds = ChangeBounds()

        changeTransform.duration = 250
        changeBounds.duration = 250

        transitionSet.ordering = TransitionSet.ORDERING_TOGETHER
        transitionSet.addTransition(changeTransform)
        transitionSet.addTransition(changeBounds)
        transitionSet.interpolator = LinearInterpolator()

        return transitionSet
    }

    private inner class GalleryItemDecoration : RecyclerView.ItemDecoration() {
        val margin: Int = AndroidUtil.getDimension(R.dimen.chime_meeting_gallery_tile_margin)
        var hasFullWidthItem = false
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val isFullWidthItem = isFullWidthItem(position)
            // Only position 0 can set this flag, so the layout below assumes at most one
            // full-width tile, at the top.
            if (position == 0) hasFullWidthItem = isFullWidthItem
            when (isFullWidthItem) {
                true -> {
                    outRect.top = margin
                    outRect.bottom = margin
                    outRect.right = margin
                    outRect.left = margin
                }

                else -> {
                    // After a full-width first tile, even positions fall in the right column, so
                    // the margin sides swap: the outer edge gets the full margin and the inner
                    // edge half.
                    if (hasFullWidthItem) {
                        outRect.top = 0
                        outRect.bottom = margin
                        val column = position % SPAN_COUNT
                        outRect.left = if (column == 0) margin / 2 else margin
                        outRect.right = if (column == 0) margin else margin / 2
                    } else {
                        // Only the first grid row gets a top margin; later rows get their spacing
                        // from the bottom margin of the row above.
                        outRect.top = if (position == 0 || position == 1) margin else 0
                        outRect.bottom = margin
                        val column = position % SPAN_COUNT
                        outRect.left = if (column == 0) margin else margin / 2
                        outRect.right = if (column == 0) margin / 2 else margin
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one position whose signal indicator is temporarily shown, and clears it after
     * the delay.
     */
    private inner class DisplayHandler(looper: Looper) : Handler(looper) {
        private val displayRunnable = Runnable {
            cancelDisplay()
        }
        private var currentDisplayItemAtPosition: Int? = null
        val displayPosition: Int?
            get() {
                return currentDisplayItemAtPosition
            }

        /**
         * Cancels any pending clear and rebinds the previously shown tile before recording and
         * rebinding the new one, so only one tile shows the indicator at a time.
         */
        fun displayAtPosition(position: Int, displayTime: Long) {
            removeCallbacks(displayRunnable)
            cancelDisplay()
            currentDisplayItemAtPosition = position
            postDelayed(displayRunnable, displayTime)
            notifyItemChanged(position)
        }

        /**
         * Also called by the delayed runnable; notifies only when a position was actually shown.
         */
        fun cancelDisplay() {
            val displayedItemPosition = currentDisplayItemAtPosition
            currentDisplayItemAtPosition = null
            if (displayedItemPosition != null) {
                notifyItemChanged(displayedItemPosition)
            }
        }
    }
}
