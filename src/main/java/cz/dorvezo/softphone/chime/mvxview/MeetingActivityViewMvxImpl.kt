/*
 * Builds the meeting screen and passes state both ways between the screen's widgets and the
 * registered listeners. The constructor inflates the binding, restores the gallery or speaker mode
 * from saved state, and wires up the top and bottom controls, the attendee adapter, the popup menu
 * and a blocking progress dialog. Clicks on the controls and menu items are forwarded to every
 * listener, and the presenter calls the update methods to push meeting state back into the views.
 * The mutable currentViewType is shared by the layout, active-speaker and screen-share logic, and
 * each mode switch clears the binder's views before laying the attendee list out again.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup.OnHierarchyChangeListener
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingBinding
import cz.dorvezo.softphone.chime.adapter.AttendeeAdapter
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder.VideoPriority
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.interfaces.ContextMenuListener
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.widget.MeetingBottomControls
import cz.dorvezo.softphone.chime.widget.MeetingTopControls
import cz.dorvezo.softphone.widget.MenuPopup

class MeetingActivityViewMvxImpl(inflater: LayoutInflater,
								 savedState: Bundle?,
								 container: ViewGroup?,
								 private val meetingViewBinder: MeetingViewBinder,
								 personalMeeting: Boolean,
								 listener: ContextMenuListener)
	: BaseObservableViewMvx<MeetingActivityViewMvx.Listener>(), MeetingActivityViewMvx, MeetingBottomControls.Listener, MeetingTopControls.Listener,
		OnHierarchyChangeListener {
	private val chimeMeetingBinding: ChimeMeetingBinding
	private val attendeeAdapter: AttendeeAdapter
	private val menuPopup: MenuPopup
	private val progressDialog: ProgressDialog
	/**
	 * Either gallery or speaker mode; it is set only in the constructor and by onGridClicked and
	 * onSpeakerViewClicked.
	 */
	private var currentViewType: ViewType

	init {
		chimeMeetingBinding = ChimeMeetingBinding.inflate(inflater, container, false)
		rootView = chimeMeetingBinding.root

		// A non-null bundle is expected to hold a ViewType under "view_type"; a fresh start
		// defaults to gallery mode.
		currentViewType = if (savedState != null) {
			savedState.getSerializable("view_type") as ViewType
		} else {
			ViewType.GALLERY_VIEW
		}

		// Brings the top-control icon in line with the restored mode, so a recreated screen shows
		// the right toggle.
		when (currentViewType) {
			ViewType.GALLERY_VIEW -> chimeMeetingBinding.meetingTopControlsView.updateGridIcon()
			ViewType.SPEAKER_VIEW -> chimeMeetingBinding.meetingTopControlsView.updateSpeakerIcon()
			else -> {}
		}

		// Both control widgets call back into this class through their Listener interfaces, which
		// mostly re-broadcast to the listeners.
		chimeMeetingBinding.meetingTopControlsView.listener = this
		chimeMeetingBinding.meetingBottomControlsView.listener = this

		// Attendees
		attendeeAdapter = AttendeeAdapter(meetingViewBinder, context, listener, personalMeeting)
		chimeMeetingBinding.attendeesView.setAdapter(attendeeAdapter)

		// The info view's visibility follows its children through onChildViewAdded and
		// onChildViewRemoved below.
		chimeMeetingBinding.meetingInfoView.setOnHierarchyChangeListener(this)

		// Menu
		menuPopup = MenuPopup(AndroidUtil.getContext(), R.layout.menu_popup)
		// Each item is registered under a companion id, and those same ids route clicks in
		// onMenuClicked and target the later text, visibility and enabled-state changes.
		menuPopup.addMenu(MENU_SWITCH_CAMERA, AndroidUtil.getResources().getString(R.string.switch_camera), null)
		menuPopup.addMenu(MENU_SWITCH_AUDIO, AndroidUtil.getResources().getString(R.string.chime_meeting_meeting_switch_audio), null)
		menuPopup.addMenu(MENU_LOCK_MEETING, AndroidUtil.getResources().getString(R.string.chime_meeting_meeting_lock_meeting), null)
		menuPopup.addMenu(MENU_UNLOCK_MEETING, AndroidUtil.getResources().getString(R.string.chime_meeting_meeting_unlock_meeting), null)
		menuPopup.addMenu(MENU_LOCK_SCREEN_SHARING, AndroidUtil.getResources().getString(R.string.chime_meeting_lock_screen_sharing), null)
		menuPopup.addMenu(MENU_UNLOCK_SCREEN_SHARING, AndroidUtil.getResources().getString(R.string.chime_meeting_unlock_screen_sharing), null)
		menuPopup.addMenu(MENU_MEETING_INFO, AndroidUtil.getResources().getString(R.string.chime_meeting_meeting_room_info), null)
		menuPopup.addMenu(MENU_SHARE_MEETING, AndroidUtil.getResources().getString(R.string.chime_meeting_share_meeting_room_info), null)
		menuPopup.addMenu(MENU_ENABLE_VOICE_FOCUS, AndroidUtil.getResources().getString(R.string.chime_meeting_enable_voice_focus), null)
		menuPopup.setOnMenuItemClickListener { item: Int -> this.onMenuClicked(item) }

		// Progress dialog
		progressDialog = ProgressDialog(context)
		// The dialog cannot be cancelled by the user and shows no progress amount; only
		// progressDialog(show) opens or closes it.
		progressDialog.setMessage(getString(R.string.please_wait))
		progressDialog.setCancelable(false)
		progressDialog.isIndeterminate = true

		// The floating speaker tile takes its size from the adapter's gallery speaker size before
		// it is attached to the active speaker view.
		val floatingViewSize = attendeeAdapter.getGallerySpeakerViewSize()
		chimeMeetingBinding.floatingSpeakerView.setViewSize(floatingViewSize)
		chimeMeetingBinding.activeSpeakerView.setFloatingSpeakerView(chimeMeetingBinding.floatingSpeakerView, meetingViewBinder)
		chimeMeetingBinding.attendeesView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				// Each scroll-state change is reported together with the mode active at that
				// moment.
				listeners.forEach {
					it.onAttendeesScrollState(currentViewType, newState)
				}
			}
		})

		// Notify listeners from a posted runnable rather than synchronously.
		attendeeAdapter.registerAdapterDataObserver(object : AdapterDataObserver() {
			override fun onChanged() {
				super.onChanged()
				// The handler runs the callbacks later on its looper, after the adapter's change
				// notification has returned.
				AndroidUtil.handler.post {
					listeners.forEach {
						it.onAttendeesViewTypeChanged()
					}
				}
			}
		})
	}

	override fun onChildViewAdded(parent: View?, child: View?) {
		chimeMeetingBinding.meetingInfoView.visibility = View.VISIBLE
	}

	override fun onChildViewRemoved(parent: View?, child: View?) {
		chimeMeetingBinding.meetingInfoView.visibility = View.GONE
	}

	/**
	 * Translates a menu item id into the matching listener callback; an id without a branch does
	 * nothing.
	 */
	private fun onMenuClicked(item: Int) {
		when (item) {
			MENU_MEETING_INFO -> {
				listeners.forEach {
					it.onInfoClicked()
				}
			}

			MENU_SHARE_MEETING -> {
				listeners.forEach {
					it.onShareMeetingClicked()
				}
			}

			MENU_SWITCH_CAMERA -> {
				listeners.forEach {
					it.onSwitchCameraClicked()
				}
			}

			MENU_LOCK_MEETING -> {
				listeners.forEach {
					it.onLockMeetingClicked()
				}
			}

			MENU_UNLOCK_MEETING -> {
				listeners.forEach {
					it.onUnlockMeetingClicked()
				}
			}

			MENU_SWITCH_AUDIO -> {
				listeners.forEach {
					it.onSwitchAudioClicked()
				}
			}

			MENU_LOCK_SCREEN_SHARING -> {
				listeners.forEach {
					it.onLockScreenSharingClicked()
				}
			}

			MENU_UNLOCK_SCREEN_SHARING -> {
				listeners.forEach {
					it.onUnlockScreenSharingClicked()
				}
			}

			MENU_ENABLE_VOICE_FOCUS -> {
				listeners.forEach {
					it.onEnableVoiceFocusClicked()
				}
			}
		}
	}

	override fun updateAudioRouteText(routeText: String) {
		// Replaces the label of the switch-audio item in place; the item keeps its id.
		menuPopup.changeMenuText(routeText, MENU_SWITCH_AUDIO)
	}

	override fun onVideoStarted(videoStarted: Boolean) {
		// The switch-camera item is offered only while local video runs.
		menuPopup.changeMenuVisibility(videoStarted, MENU_SWITCH_CAMERA)
		chimeMeetingBinding.meetingBottomControlsView.updateVideoIcon(videoStarted)
	}

	/**
	 * Both branches check isShowing first, so repeated calls neither show the dialog twice nor
	 * dismiss one that is hidden.
	 */
	override fun progressDialog(show: Boolean) {
		if (show) {
			if (!progressDialog.isShowing) {
				progressDialog.show()
			}
		} else if (!show) {
			if (progressDialog.isShowing) {
				progressDialog.dismiss()
			}
		}
	}

	override fun updateAttendee(attendee: RosterAttendee) {
		attendeeAdapter.updateItem(attendee)
	}

	override fun refreshAttendees(attendees: Collection<RosterAttendee>) {
		attendeeAdapter.refreshData(attendees)
	}

	override fun updateAttendeeVideos() {
		// Refreshing videos can change whether content is being shared, so the layout is
		// recomputed afterwards.
		attendeeAdapter.updateVideos()
		updateAttendeesViewType()
	}

	override fun updateActiveSpeakerView(activeSpeakerData: MeetingActivityViewMvx.ActiveSpeakerData) {
		// In gallery mode, the active speaker is chosen only if the adapter reports its tile as
		// VISIBLE. In speaker mode the order is pinned, then active, then previous speaker, and
		// then selAttendee as the fallback. For example, with nobody pinned and speaker A talking,
		// A is chosen.
		val activeSpeaker = when (currentViewType) {
			ViewType.GALLERY_VIEW -> if (activeSpeakerData.hasActiveSpeaker() &&
					attendeeAdapter.getItemVisibility(activeSpeakerData.activeSpeaker!!.attendeeId) == View.VISIBLE) {
				activeSpeakerData.activeSpeaker
			} else {
				null
			}

			ViewType.SPEAKER_VIEW -> if (activeSpeakerData.hasPinnedAttendee()) {
				activeSpeakerData.pinnedAttendee
			} else if (activeSpeakerData.hasActiveSpeaker()) {
				activeSpeakerData.activeSpeaker
			} else if (activeSpeakerData.hasPreviousSpeaker()) {
				activeSpeakerData.previousSpeaker
			} else {
				activeSpeakerData.selAttendee
			}
		}

		// When content is shared, show the shared content video.
		val isActiveScreenSharing = isActiveScreenSharing()
		// Screen sharing, which is only possible in speaker mode, takes priority over the speaker
		// display and returns before it.
		if (isActiveScreenSharing) {
			val screenShareVideos = meetingViewBinder.getVideoTiles(VideoPriority.CONTENT).filter { it.isActive }
			when {
				// With several active content tiles, the one owned by the chosen attendee is
				// shown. If there is no chosen attendee or no match, the view is left unchanged.
				screenShareVideos.size > 1 -> {
					activeSpeaker?.let { rosterAttendee ->
						meetingViewBinder.findActiveVideo(rosterAttendee.attendeeId, VideoPriority.CONTENT)
								?.let { chimeMeetingBinding.activeSpeakerView.showScreenSharing(it, meetingViewBinder) }
					}
				}

				else ->                     // Show the single active screen share.
					chimeMeetingBinding.activeSpeakerView.showScreenSharing(screenShareVideos.first(), meetingViewBinder)
			}
			chimeMeetingBinding.activeSpeakerView.visibility = View.VISIBLE
			// The control shadows appear only when the view really holds a screen-share video.
			showControlsShadowing(chimeMeetingBinding.activeSpeakerView.hasScreenSharingVideo())
			return
		}

		// Show the active speaker, floating in gallery mode
		if (activeSpeaker != null) {
			chimeMeetingBinding.activeSpeakerView.visibility = View.VISIBLE
			when (currentViewType) {
				ViewType.GALLERY_VIEW -> chimeMeetingBinding.activeSpeakerView.showFloatingActiveSpeaker(activeSpeaker, meetingViewBinder)
				ViewType.SPEAKER_VIEW -> chimeMeetingBinding.activeSpeakerView.showActiveSpeaker(activeSpeaker, meetingViewBinder)
				else -> {}
			}
		} else {
			chimeMeetingBinding.activeSpeakerView.visibility = View.GONE
			// The view is also cleared from the binder when hidden, so no stale speaker video
			// remains attached.
			chimeMeetingBinding.activeSpeakerView.clearView(meetingViewBinder)
		}

		showControlsShadowing(chimeMeetingBinding.activeSpeakerView.hasActiveSpeakerVideo())
	}

	/**
	 * Updates the attendees view layout for the current view type and content share state.
	 */
	private fun updateAttendeesViewType() {
		// Listeners hear about the orientation change before the layout params are rewritten.
		val isActiveScreenSharing = isActiveScreenSharing()
		updateScreenOrientation(isActiveScreenSharing)
		val lp = chimeMeetingBinding.attendeesView.layoutParams as ConstraintLayout.LayoutParams
		// Gallery mode fills the constraint area anchored top-left. Speaker mode wraps its content
		// at the bottom, aligned right during screen sharing and left otherwise.
		if (currentViewType == ViewType.GALLERY_VIEW) {
			lp.verticalBias = 0f
			lp.horizontalBias = 0f
			lp.height = MATCH_CONSTRAINT
			lp.width = MATCH_CONSTRAINT
		} else {
			lp.verticalBias = 1f
			lp.horizontalBias = if (isActiveScreenSharing) 1f else 0f
			lp.height = WRAP_CONTENT
			lp.width = WRAP_CONTENT
		}

		// Assigning the params again makes the view apply the changed values.
		chimeMeetingBinding.attendeesView.layoutParams = lp
		attendeeAdapter.switchViewType(currentViewType)
		// During screen sharing the adapter is limited to the active speaker.
		attendeeAdapter.showOnlyActiveSpeaker(isActiveScreenSharing)
	}

	override fun updateRecordingState(enabled: Boolean) {
		chimeMeetingBinding.meetingBottomControlsView.updateRecordingStateEnabled(enabled)
	}

	override fun updateRecordingStartedByMe(startedByMe: Boolean, startAnimation: Boolean) {
		chimeMeetingBinding.meetingBottomControlsView.updateRecordingStartedByMe(startedByMe, startAnimation)
	}

	/**
	 * Returns true if a content share tile is active and the current view type is [ViewType.SPEAKER_VIEW].
	 */
	private fun isActiveScreenSharing(): Boolean {
		// Gallery mode never counts as screen sharing, whatever content tiles exist.
		return (currentViewType == ViewType.SPEAKER_VIEW
				&& meetingViewBinder.getActiveVideoCount(VideoPriority.CONTENT) > 0)
	}

	/**
	 * Both shadows always share one visibility.
	 */
	private fun showControlsShadowing(hasAnyVideo: Boolean) {
		chimeMeetingBinding.topControlsShadow.visibility = if (hasAnyVideo) View.VISIBLE else View.GONE
		chimeMeetingBinding.bottomControlsShadow.visibility = if (hasAnyVideo) View.VISIBLE else View.GONE
	}

	private fun updateScreenOrientation(isScreenSharing: Boolean) {
		listeners.forEach {
			it.onUpdateScreenOrientation(isScreenSharing)
		}
	}

	override fun getCurrentViewType(): ViewType {
		return currentViewType
	}

	override fun onGridClicked() {
		currentViewType = ViewType.GALLERY_VIEW
		// All views are removed from the binder before the list is laid out again in the new mode.
		meetingViewBinder.removeAllViews()
		updateAttendeesViewType()
	}

	override fun onSpeakerViewClicked() {
		currentViewType = ViewType.SPEAKER_VIEW
		meetingViewBinder.removeAllViews()
		updateAttendeesViewType()
	}

	override fun onMoreClicked(v: View) {
		menuPopup.show(v)
	}

	override fun onGroupClicked() {
		listeners.forEach {
			it.onGroupClicked()
		}
	}

	override fun onChatClicked() {
		listeners.forEach {
			it.onChatClicked()
		}
	}

	override fun onMicClicked() {
		listeners.forEach {
			it.onMicClicked()
		}
	}

	override fun updateMicIcon(muted: Boolean) {
		chimeMeetingBinding.meetingBottomControlsView.updateMicIcon(muted)
	}

	override fun updateLockMeetingMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean) {
		lockUnlockMenu(moderator, locked, serverResponse, MENU_LOCK_MEETING, MENU_UNLOCK_MEETING)
	}

	override fun updateLockScreenSharingMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean) {
		lockUnlockMenu(moderator, locked, serverResponse, MENU_LOCK_SCREEN_SHARING, MENU_UNLOCK_SCREEN_SHARING)
	}

	/**
	 * A moderator sees exactly one item of the pair: lock while unlocked, unlock while locked.
	 * Anyone else sees neither. The visible item is enabled only when serverResponse is true. For
	 * example, moderator=true, locked=false, serverResponse=false shows a disabled lock item and
	 * hides the unlock item.
	 */
	private fun lockUnlockMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean, menuLockId: Int, menuUnlockId: Int) {
		menuPopup.changeMenuVisibility(moderator && !locked, menuLockId)
		menuPopup.changeMenuVisibility(moderator && locked, menuUnlockId)
		// Non-moderators stop here, so the enabled state of their hidden items is left as it was.
		if (!moderator) {
			return
		}

		if (!locked) {
			menuPopup.setEnabledMenu(menuLockId, serverResponse)
		} else {
			menuPopup.setEnabledMenu(menuUnlockId, serverResponse)
		}
	}

	override fun onVideoClicked() {
		listeners.forEach {
			it.onVideoClicked()
		}
	}

	override fun onEndMeetingClicked() {
		listeners.forEach {
			it.onEndMeetingClicked()
		}
	}

	override fun onScreenShareClicked() {
		listeners.forEach {
			it.onScreenShareClick()
		}
	}

	override fun onRecordMeetingClicked() {
		listeners.forEach {
			it.onRecordMeetingClicked()
		}
	}

	/**
	 * Delegates to the adapter, which owns the attendee tiles' context menu state.
	 */
	override fun shouldHideContextMenu(): Boolean {
		return attendeeAdapter.shouldHideContextMenu()
	}

	override fun enableVoiceFocusMenu(enabled: Boolean) {
		// The label offers the opposite action, so "disable" is shown while voice focus is on.
		menuPopup.changeMenuText(if (enabled) AndroidUtil.getResources().getString(R.string.chime_meeting_disable_voice_focus)
		else AndroidUtil.getResources().getString(R.string.chime_meeting_enable_voice_focus), MENU_ENABLE_VOICE_FOCUS)
	}

	/**
	 * These ids are shared by addMenu, onMenuClicked and the targeted menu updates, so each must
	 * stay distinct.
	 */
	companion object {
		const val MENU_MEETING_INFO = 0
		const val MENU_SHARE_MEETING = 1
		const val MENU_SWITCH_CAMERA = 2
		const val MENU_LOCK_MEETING = 3
		const val MENU_UNLOCK_MEETING = 4
		const val MENU_SWITCH_AUDIO = 5
		const val MENU_LOCK_SCREEN_SHARING = 6
		const val MENU_UNLOCK_SCREEN_SHARING = 7
		const val MENU_ENABLE_VOICE_FOCUS = 8
	}
}
