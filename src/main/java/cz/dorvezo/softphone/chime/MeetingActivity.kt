/*
 * Hosts the in-call screen of a Chime meeting. It starts or resumes a session on the
 * MeetingController instance, shows MeetingActivityViewMvxImpl as its view, and turns the view's
 * button callbacks into controller calls, dialogs and fragments. From onCreate it observes the
 * controller's LiveData for mute, video, attendees, video tiles, audio focus, recording, media
 * device and voice focus, and redraws the view from each. Lifecycle hooks keep the session in step
 * with the screen. Meeting and screen-sharing locks are sent to the server through
 * ChimeMeetingHandler: the menu is updated at once, then confirmed or reverted when the server
 * answers.
 */
package cz.dorvezo.softphone.chime

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Activity
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.softphone.chime.adapter.ChimeAudioRouteDialogFragment
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.controller.RecordingInfo
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.softphone.chime.fragment.LeaveMeetingFragment
import cz.dorvezo.softphone.chime.fragment.MeetingInfoFragment
import cz.dorvezo.softphone.chime.fragment.MeetingParticipantsFragment
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.ModeratorControlsHandler
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.MeetingActivityViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingActivityViewMvxImpl
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo
import cz.dorvezo.softphone.chime.utils.getAudioDeviceName
import cz.dorvezo.softphone.chime.utils.showMeetingTerminateReason
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.ViewUtil

/**
 * Implements the listener interfaces of the view, the controller, the leave dialog, the audio
 * route dialog and the dismiss/cancel callbacks, so every UI and meeting event ends up in one of
 * the methods below.
 */
class MeetingActivity : Activity(), MeetingActivityViewMvx.Listener,
    MeetingController.Listener,
    LeaveMeetingFragment.Listener,
    OnDismissListener,
    OnCancelListener,
    ChimeAudioRouteDialogFragment.Listener {

    /**
     * Obtained through getInstance rather than created here, so the handler is not tied to this
     * activity instance; it is used for server calls that terminate or update the meeting.
     */
    private val meetingHandler: ChimeMeetingHandler = ChimeMeetingHandler.getInstance()
    /**
     * Obtained through getInstance, so its session can outlive this activity; onCreate checks
     * isInMeeting to choose between starting a new session and resuming the current one.
     */
    private val meetingController: MeetingController = MeetingController.getInstance()
    private lateinit var meetingActivityViewMvx: MeetingActivityViewMvx
    private lateinit var moderatorControlsHandler: ModeratorControlsHandler
    /**
     * Starts as an info with both ids null, not as null, so the !! dereferences in
     * updateActiveSpeakerView cannot fail before the first audioFocus value arrives.
     */
    private var currentAudioFocus: AudioFocusInfo? = AudioFocusInfo(null, null)

    companion object {
        val LOG = Log(MeetingActivity::class.java)
        // Intent extra key under which the caller passes the MeetingSessionSetUp parcelable read
        // in onCreate.
        const val EXTRA_MEETING_INITIAL_SETUP = "extra_meeting_initial_setup"
        // Intent action that onNewIntent answers by opening the chat view.
        const val ACTION_CHIME_MESSAGE = "cz.dorvezo.softphone.CHIME_MESSAGE"
        // MIME type of the plain-text meeting info shared by onShareMeetingClicked.
        const val MIME_TYPE = "text/plain"
        const val REQUEST_THRESHOLD = 10000
    }

    /**
     * Order matters here: the view and the moderator handler are built before the session is
     * started or resumed, and the observers are registered last. An observer fires at once when
     * its LiveData already holds a value, so the view must exist by then.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // May be null when the activity is re-entered without the extra; initSession then logs the
        // problem and finishes if no meeting is running.
        val meetingInitialSetUp = intent.getParcelableExtra<MeetingSessionSetUp>(
            EXTRA_MEETING_INITIAL_SETUP
        )

        meetingActivityViewMvx = MeetingActivityViewMvxImpl(
            layoutInflater,
            savedState,
            null,
            meetingController,
            meetingInitialSetUp?.meetingRoom?.personal ?: false,
            this
        )
        moderatorControlsHandler = ModeratorControlsHandler(
            meetingController,
            ::onError,
            ::progressDialog
        )

        // An isInMeeting with no value yet counts as not in a meeting, so a fresh session is
        // started from the intent's setup.
        val isInMeeting = meetingController.isInMeeting.value ?: false
        if (!isInMeeting) {
            initSession(meetingInitialSetUp)
        } else {
            meetingController.resumeSession(this)
        }

        meetingActivityViewMvx.registerListener(this)
        setContentView(meetingActivityViewMvx.rootView)

        // Draws the roster that already exists, which matters after a resume or a configuration
        // change, because the attendee observers only report later changes.
        meetingActivityViewMvx.refreshAttendees(meetingController.currentRosterList)
        // Lock menus are seeded only when the current room is a ChimeMeetingRoom; they are passed
        // as server responses because they come from the room's stored state.
        val currRoom = meetingController.meetingRoom.value as? ChimeMeetingRoom
        currRoom?.let { room ->
            updateLockMeetingMenu(
                room.myRole, room.lockedMeetingSession,
                true
            )
            updateLockScreenSharingMenu(
                room.myRole, room.lockedScreenSharing,
                true
            )
        }
        meetingController.isMicMuted.observe(this, ::onMicMuted)
        meetingController.isVideoOn.observe(this, ::onVideoStarted)
        meetingController.changedAttendees.observe(this, ::updateAttendeesDisplay)
        meetingController.changedVideoTiles.observe(this, ::updateAttendeesDisplay)
        meetingController.audioFocus.observe(this, ::updateAudioFocusDisplay)
        meetingController.recordingStatus.observe(this, ::updateRecordingDisplay)
        // Any change of media device schedules a refresh of the audio route label; the new value
        // itself is not used.
        meetingController.mediaDeviceType.observe(this) { onMediaDeviceChanged() }
        meetingController.isVoiceFocusEnabled.observe(this, ::enableVoiceFocusMenu)
        Utils.setExcludeFromRecents(this, false)
        window.navigationBarColor =
            AndroidUtil.getColor(cz.dorvezo.gui.softphone.R.color.chime_home_bg_color)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the current view type under "view_type"; onCreate passes this bundle on to
        // MeetingActivityViewMvxImpl.
        outState.putSerializable("view_type", meetingActivityViewMvx.currentViewType)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Other actions arriving at the running activity are ignored.
        if (ACTION_CHIME_MESSAGE == intent.action) {
            showChatView()
        }
    }

    private fun initSession(meetingInitialSetUp: MeetingSessionSetUp?) {
        meetingInitialSetUp?.let {
            meetingController.initSession(it, this)
        } ?: kotlin.run {
            LOG.error("Not able to init meeting session as missing setup.")
            finish()
        }
    }

    private fun endMeeting() {
        // The controller leaves the meeting before the activity finishes, so the session is not
        // left running with no screen.
        meetingController.endMeeting()
        finish()
    }

    override fun onMicMutedByModerator() {
        ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_meeting_mic_muted_moderator)
    }

    override fun onCameraDisabledByModerator() {
        ToastUtil.longToast(
            cz.dorvezo.gui.softphone.R.string.chime_meeting_camera_disabled_moderator
        )
    }

    override fun onSelfRoleChanged(role: UserRole) {
        // Re-renders the recording controls, because for idle states their enabled state depends
        // on isCurrentUserOwnerOrModerator, which changes with the role.
        updateRecordingDisplay(meetingController.recordingStatus.value!!)

        ToastUtil.longToast(if ((role == UserRole.MODERATOR))
            cz.dorvezo.gui.softphone.R.string.chime_meeting_assigned_moderator_access
        else
            cz.dorvezo.gui.softphone.R.string.chime_meeting_revoked_moderator_access
        )
    }

    override fun onEndMeetingRequestReceived(
        name: String?,
        role: String?,
        terminatedByModerator: Boolean,
        messageResId: Int
    ) {
        // Shows why the meeting ended before leaving it, because the activity finishes right
        // afterwards.
        showMeetingTerminateReason(name, role, terminatedByModerator, messageResId)
        endMeeting()
    }

    override fun onAudioSessionStarted() {
        updateActiveSpeakerView()
    }

    override fun onAudioSessionStopped() {
        ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_meeting_audio_session_dropped)
        endMeeting()
    }

    override fun onBackPressed() {
        // Back first closes the meeting info panel if it is open; only when there is none does the
        // normal back handling run.
        if (!onCancelClicked()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, including the first one straight after initSession or
        // resumeSession in onCreate, so the controller sees one resume per foreground entry.
        meetingController.resumeSession(this)
        updateScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        // Paired with resumeSession in onResume; it runs when the activity stops, not when it
        // pauses.
        meetingController.pauseSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        // When the meeting already ended, the views were released along with it, so only a live
        // meeting has bindings to remove.
        if (meetingController.isInMeeting.value == true) {
            // Remove any leftover view bindings
            meetingController.removeAllViews()
        }
    }

    /**
     * Controller error path for a session that could not start: it shows a toast and closes the
     * screen.
     */
    override fun onError() {
        ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_meeting_start_error)
        finish()
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.getColor(cz.dorvezo.gui.softphone.R.color.chime_home_bg_color))
    }

    private fun onMicMuted(muted: Boolean) {
        meetingActivityViewMvx.updateMicIcon(muted)
    }

    private fun onVideoStarted(started: Boolean) {
        meetingActivityViewMvx.onVideoStarted(started)
    }

    /**
     * Handles ATTENDEE and VIDEO_STATE updates; any other update type is ignored.
     */
    private fun updateAttendeesDisplay(updateIfo: AttendeesUpdateInfo) {
        when (updateIfo.updateType) {
            AttendeesUpdateInfo.Update.ATTENDEE -> {

                // Redraws each listed attendee that is still in the roster map. With
                // ensureActiveView set, the active speaker panel is rebuilt once per id, so pinned
                // = {"a","b"} rebuilds it twice.
                fun notifyChanges(ids: Set<String>, ensureActiveView: Boolean) {
                    ids.forEach { attendeeId ->
                        meetingController.currentRosterMap[attendeeId]?.let {
                            meetingActivityViewMvx.updateAttendee(it)
                        }

                        if (ensureActiveView) {
                            updateActiveSpeakerView()
                        }
                    }
                }
                // Pin changes can change which attendee fills the active speaker panel, so pinned
                // ids also refresh that panel.
                if (updateIfo.hasPinned()) {
                    notifyChanges(
                        updateIfo.pinned, true
                    )
                }

                if (updateIfo.hasChanged()) {
                    notifyChanges(
                        updateIfo.changed, false
                    )

                    updateIfo.changed.forEach { attendeeId ->
                        meetingController.currentRosterMap[attendeeId]?.let {
                            meetingActivityViewMvx.updateAttendee(it)
                        }
                    }
                }

                // Joins and leaves change list positions, so the whole roster is redrawn instead
                // of single rows; an open context menu may then point at a row that moved or left,
                // which the view decides through shouldHideContextMenu.
                if (updateIfo.hasAdded() || updateIfo.hasRemoved()) {
                    meetingActivityViewMvx.refreshAttendees(meetingController.currentRosterList)

                    if (meetingActivityViewMvx.shouldHideContextMenu()) {
                        closeContextMenu()
                    }
                }
            }
            AttendeesUpdateInfo.Update.VIDEO_STATE -> {
                // Any added, removed or changed video tile redraws all attendee videos and the
                // active speaker panel.
                if (updateIfo.hasChanged() || updateIfo.hasAdded() || updateIfo.hasRemoved()) {
                    meetingActivityViewMvx.updateAttendeeVideos()
                    updateActiveSpeakerView()
                }
            }
            else -> {
            }
        }
    }

    private fun updateAudioFocusDisplay(audioFocusInfo: AudioFocusInfo?) {
        // Cached because updateActiveSpeakerView runs from many other events and needs the last
        // known focus.
        this.currentAudioFocus = audioFocusInfo
        // Both the newly focused and the previously focused attendee are redrawn, so the speaking
        // highlight moves from one row to the other; an empty or null id is skipped.
        if (audioFocusInfo!!.focusedId.isNullOrEmpty().not()) {
            meetingController.currentRosterMap[audioFocusInfo.focusedId]?.let {
                meetingActivityViewMvx.updateAttendee(it)
            }
        }
        if (audioFocusInfo.previousFocusedId.isNullOrEmpty().not()) {
            meetingController.currentRosterMap[audioFocusInfo.previousFocusedId]?.let {
                meetingActivityViewMvx.updateAttendee(it)
            }
        }
        updateActiveSpeakerView()
    }

    /**
     * Builds the active speaker data from the focused speaker, the previous speaker, the first
     * pinned attendee in roster order and the local attendee, and hands it to the view, which
     * decides what to show.
     */
    private fun updateActiveSpeakerView() {
        // Before the local attendee is known there is nothing to draw, so calls made early in the
        // session are ignored.
        if (meetingController.selfAttendee == null) {
            return
        }
        val audioFocusData = MeetingActivityViewMvx.ActiveSpeakerData(
            meetingController.currentRosterMap[currentAudioFocus!!.focusedId],
            meetingController.currentRosterMap[currentAudioFocus!!.previousFocusedId],
            meetingController.currentRosterList.firstOrNull { it.isPinned },
            meetingController.selfAttendee!!
        )
        meetingActivityViewMvx.updateActiveSpeakerView(audioFocusData)
    }

    override fun onGroupClicked() {
        showParticipantsListView()
    }

    override fun onInfoClicked() {
        showInfoView()
    }

    override fun onEnableVoiceFocusClicked() {
        meetingController.toggleVoiceFocus()
    }

    override fun onSwitchCameraClicked() {
        meetingController.switchCamera()
    }

    override fun onSwitchAudioClicked() {
        // With more than two routes a picker dialog lets the user choose one; with two or fewer,
        // switchAudio is called without an index and the controller picks the route.
        if (meetingController.audioRoutes.size > 2) {
            ChimeAudioRouteDialogFragment().apply {
                setAudioRouteController(meetingController)
                show(
                    supportFragmentManager,
                    "ChimeAudioRouteDialogFragment"
                )
            }
        } else {
            meetingController.switchAudio()
        }
    }

    override fun onAudioRouteChangeRequest(index: Int) {
        // Called by the route dialog with the index of the chosen route.
        meetingController.switchAudio(index)
    }

    override fun onScreenShareClick() {
    }

    override fun onShareMeetingClicked() {
        // Sharing needs a ChimeMeetingRoom; with any other room, or none, the click does nothing.
        val meetingRoom = meetingController.meetingRoom.value as? ChimeMeetingRoom
        meetingRoom?.let {
            cz.dorvezo.util.Util.shareFile(
                this, cz.dorvezo.util.Util.ShareFileRequest.Builder()
                    .setExtra(getAggregatedMeetingInfo(it))
                    .setTitle(getString(cz.dorvezo.gui.softphone.R.string.share))
                    .setMimeType(MIME_TYPE)
                    .setSubject(getString(cz.dorvezo.gui.softphone.R.string.chime_meeting_share_meeting_room_info))
                    .build()
            )
        }
    }

    /**
     * Landscape is forced only in speaker view while at least one CONTENT-priority video is
     * active. For example, gallery view with shared content stays portrait, and speaker view with
     * no content stays portrait.
     */
    private fun updateScreenOrientation() {
        val shouldForceLandscape =
            meetingActivityViewMvx.currentViewType === ViewType.SPEAKER_VIEW && meetingController.getActiveVideoCount(
                MeetingViewBinder.VideoPriority.CONTENT
            ) > 0
        onUpdateScreenOrientation(shouldForceLandscape)
    }

    override fun onUpdateScreenOrientation(landscape: Boolean) {
        // Orientation requests are made only while resumed; a later onResume re-applies the rule
        // through updateScreenOrientation.
        if (!isActivityResumed) return
        // The requested orientation is written only when it differs, so repeated calls with the
        // same value cause no extra orientation request.
        if (landscape && ((requestedOrientation
                    != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (!landscape && ((requestedOrientation
                    != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onAttendeesScrollState(viewType: ViewType, newState: Int) {
        // refresh the active speaker while in gallery view
        if (viewType === ViewType.GALLERY_VIEW) {
            updateActiveSpeakerView()
        }
    }

    override fun onAttendeesViewTypeChanged() {
        updateActiveSpeakerView()
    }

    override fun onChatClicked() {
        showChatView()
    }

    override fun onMicClicked() {
        meetingController.toggleMute()
    }

    override fun onLockMeetingClicked() {
        lockMeeting(true)
    }

    override fun onUnlockMeetingClicked() {
        lockMeeting(false)
    }

    override fun onLockScreenSharingClicked() {
        lockScreenSharing(true)
    }

    override fun onUnlockScreenSharingClicked() {
        lockScreenSharing(false)
    }

    override fun onVideoClicked() {
        // The camera permission is requested on each click; video is toggled only when it is
        // granted, and any other status leaves the video unchanged.
        Permissions.CAMERA.request { _: String, status: Permission.Status ->
            if (status === Permission.Status.Granted) {
                meetingController.toggleVideo()
            }
        }
    }

    override fun onEndMeetingClicked() {
        // Leaving is confirmed in LeaveMeetingFragment, whose choices come back through
        // onLeaveMeetingClicked and onEndMeetingForAllClicked.
        LeaveMeetingFragment().show(supportFragmentManager, "LeaveMeetingFragment")
    }

    override fun onRecordMeetingClicked() {
        meetingController.toggleRecording()
    }

    /**
     * Also serves as the back handler. It re-applies the orientation rule and closes the meeting
     * info panel if one is attached. It returns true only when a panel was removed, so the caller
     * knows the event was used.
     */
    override fun onCancelClicked(): Boolean {
        updateScreenOrientation()
        val meetingInfoView =
            supportFragmentManager.findFragmentById(cz.dorvezo.gui.softphone.R.id.meeting_info_view)
        if (meetingInfoView != null) {
            supportFragmentManager.beginTransaction().apply {
                remove(meetingInfoView)
                commit()
            }
            return true
        }
        return false
    }

    override fun onDismiss() {
        // Dialogs such as the info panel force portrait while open, so the orientation rule is
        // applied again when they close.
        updateScreenOrientation()
    }

    override fun onLeaveMeetingClicked() {
        // If the current user is running a recording, leaving needs a second confirmation; the
        // labelled return skips endMeeting until the user confirms in that dialog.
        meetingController.recordingStatus.value?.let {
            if (it.isRecordingActive && it.isCurrentUser) {
                showRecordingInProgress()
                return@onLeaveMeetingClicked
            }
        }
        endMeeting()
    }

    override fun onEndMeetingForAllClicked() {
        // Peers are told through a data message and the server is asked to terminate the meeting.
        // The local session then ends at once, without waiting for the server, because its
        // callback is empty.
        meetingController.dataMessageHandler.sendTerminateMeetingMessage()
        meetingHandler.terminateMeeting(meetingController.meetingId) { }
        endMeeting()
    }

    /**
     * Lock changes reported by the controller come from other participants or the server, so they
     * are shown as confirmed state.
     */
    override fun onMeetingLocked(role: UserRole, locked: Boolean) {
        updateLockMeetingMenu(
            role, locked,
            true
        )
    }

    override fun onScreenSharingSessionLocked(role: UserRole, locked: Boolean) {
        updateLockScreenSharingMenu(
            role, locked,
            true
        )
    }

    override fun onMuteMicClicked(attendeeId: String) {
        moderatorControlsHandler.mute(attendeeId)
    }

    override fun onDisableCameraClicked(attendeeId: String) {
        moderatorControlsHandler.disableCamera(attendeeId)
    }

    override fun onAssignModeratorClicked(attendeeId: String) {
        // The room is passed on even when it is not a ChimeMeetingRoom, in which case it arrives
        // as null.
        val room = meetingController.meetingRoom.value as? ChimeMeetingRoom?
        moderatorControlsHandler.assignModerator(room, attendeeId)
    }

    override fun onUnAssignModeratorClicked(attendeeId: String) {
        val room = meetingController.meetingRoom.value as? ChimeMeetingRoom?
        moderatorControlsHandler.unAssignModerator(room, attendeeId)
    }

    override fun onKickUserClicked(attendeeId: String) {
        moderatorControlsHandler.kickAttendee(attendeeId)
    }

    override fun onPinAttendeeClicked(attendeeId: String, pin: Boolean) {
        meetingController.pinAttendee(attendeeId, pin)
    }

    /**
     * Passed to ModeratorControlsHandler as a function reference so it can show or hide the view's
     * progress dialog around its requests.
     */
    private fun progressDialog(show: Boolean) {
        meetingActivityViewMvx.progressDialog(show)
    }

    /**
     * Result callback for moderator actions. It always hides the progress dialog, and it shows a
     * toast only on failure: the server message when there is one, otherwise a generic moderator
     * access error.
     */
    private fun onError(errorInfo: StatusInfo) {
        progressDialog(false)
        if (!errorInfo.success) {
            if (errorInfo.message.isNotEmpty()) {
                ToastUtil.longToast(errorInfo.message)
            } else {
                ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_meeting_moderator_access_error)
            }
        }
    }

    /**
     * Puts the info fragment into the meeting_info_view container, replacing any earlier one, and
     * forces portrait once the transaction is committed; onCancelClicked removes it again.
     */
    private fun showInfoView() {
        val meetingInfoFragment = MeetingInfoFragment()
        supportFragmentManager.beginTransaction().apply {
            replace(cz.dorvezo.gui.softphone.R.id.meeting_info_view, meetingInfoFragment)
            runOnCommit { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) }
            commit()
        }
    }

    private fun showChatView() {
        val chatFragment = ChimeConversationFragment()
        val bundle = Bundle()
        // The chat fragment receives the meeting id as a long under "meeting_id".
        bundle.putLong(
            "meeting_id", meetingController.meetingId
        )
        chatFragment.apply {
            arguments = bundle
            show(
                supportFragmentManager, "ChimeConversationFragment"
            )
        }
    }

    private fun showParticipantsListView() {
        // With an empty roster the participants list is not opened.
        if (meetingController.currentRosterList.isNotEmpty()) {
            MeetingParticipantsFragment().show(
                supportFragmentManager, "MeetingParticipantsFragment"
            )
        }
    }

    private fun updateRecordingDisplay(recordingInfo: RecordingInfo) {
        when (recordingInfo.status) {
            // Running and Starting both tell the view whether the current user owns the recording;
            // Starting passes an extra true flag. Every other status falls back to the idle
            // display, where the control depends on whether the user is owner or moderator.
            RecordingStatus.Running -> {
                meetingActivityViewMvx.updateRecordingStartedByMe(recordingInfo.isCurrentUser)
            }

            RecordingStatus.Starting -> {
                meetingActivityViewMvx.updateRecordingStartedByMe(
                    recordingInfo.isCurrentUser, true
                )
            }

            else -> meetingActivityViewMvx.updateRecordingState(meetingController.isCurrentUserOwnerOrModerator())
        }
    }

    private fun showRecordingInProgress() {
        // Leave ends the meeting, and the recording with it. Cancel only closes the dialog, so the
        // user stays in the meeting.
        val dialog = AlertDialog.Builder(this)
            .setTitle(cz.dorvezo.gui.softphone.R.string.chime_meeting_recording_in_progress)
            .setMessage(cz.dorvezo.gui.softphone.R.string.chime_meeting_recording_in_progress_msg)
            .setPositiveButton(cz.dorvezo.gui.softphone.R.string.chime_meeting_leave) { _, _ -> endMeeting() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        ViewUtil.setDialogShowListener(dialog)
        dialog.show()
    }

    private fun onMediaDeviceChanged() {
        // Reads the inactive route 900 ms after the change instead of at once. Each change posts
        // its own runnable, and no earlier one is cancelled.
        AndroidUtil.handler.postDelayed({
            val inactiveAudioRoute: MediaDeviceType? = meetingController.inactiveAudioRoute
            val deviceName = getAudioDeviceName(inactiveAudioRoute)
            // With a known device name the label names the route it would switch to; an empty name
            // falls back to the generic switch-audio text.
            val text = if ((deviceName.isNotEmpty())) getString(
                cz.dorvezo.gui.softphone.R.string.chime_meeting_meeting_switch_audio_to, deviceName
            ) else getString(
                cz.dorvezo.gui.softphone.R.string.chime_meeting_meeting_switch_audio
            )
            meetingActivityViewMvx.updateAudioRouteText(text)
        }, 900)
    }

    /**
     * Shows the new lock state at once, marked as not yet confirmed, then sends the
     * lockedMeetingSession field with the room's current version. The first callback, which
     * ignores its argument, puts back the opposite state as confirmed. The second tells peers,
     * confirms the new state and stores the room the server returned.
     */
    private fun lockMeeting(lock: Boolean) {
        (meetingController.meetingRoom.value as? ChimeMeetingRoom?)?.let {
            updateLockMeetingMenu(it.myRole, lock, false)
            meetingHandler.updateMeeting(
                it.id,
                arrayOf(
                    FieldChange(
                        "lockedMeetingSession",
                        Json(lock)
                    )
                ),
                it.version,
                -1,
                { _ ->
                    updateLockMeetingMenu(
                        it.myRole,
                        lock.not(),
                        true
                    )
                },
                { updatedRoom ->
                    meetingController.dataMessageHandler.sendMeetingLockedMessage(lock)
                    updateLockMeetingMenu(
                        it.myRole,
                        lock,
                        true
                    )
                    meetingController.updateMeetingRoom(updatedRoom)
                }
            )
        }
    }

    /**
     * Same optimistic flow as lockMeeting, for the lockedScreenSharingSession field and the
     * screen-sharing menu.
     */
    private fun lockScreenSharing(lock: Boolean) {
        (meetingController.meetingRoom.value as? ChimeMeetingRoom?)?.let {
            updateLockScreenSharingMenu(it.myRole, lock, false)
            meetingHandler.updateMeeting(
                it.id,
                arrayOf(
                    FieldChange(
                        "lockedScreenSharingSession", Json(lock)
                    )
                ),
                it.version,
                -1,
                { _ -> updateLockScreenSharingMenu(it.myRole, lock.not(), true) },
                { updatedRoom ->
                    meetingController.dataMessageHandler.sendScreenSharingLockedMessage(lock)
                    updateLockScreenSharingMenu(it.myRole, lock, true)
                    meetingController.updateMeetingRoom(updatedRoom)
                }
            )
        }
    }

    /**
     * The menu is editable only for OWNER and MODERATOR; for example, role MODERATOR with lock
     * true shows an editable locked entry, and any other role shows it read-only. serverResponse
     * tells the view whether the state is confirmed or still pending.
     */
    private fun updateLockMeetingMenu(role: UserRole, lock: Boolean, serverResponse: Boolean) {
        meetingActivityViewMvx.updateLockMeetingMenu(
            role == UserRole.OWNER || role == UserRole.MODERATOR,
            lock,
            serverResponse
        )
    }

    /**
     * Same role rule as updateLockMeetingMenu, applied to the screen-sharing lock entry.
     */
    private fun updateLockScreenSharingMenu(role: UserRole, lock: Boolean, serverResponse: Boolean) {
        meetingActivityViewMvx.updateLockScreenSharingMenu(
            role == UserRole.OWNER || role == UserRole.MODERATOR,
            lock,
            serverResponse
        )
    }

    /**
     * Mirrors the controller's isVoiceFocusEnabled value into the view's voice focus menu entry.
     */
    private fun enableVoiceFocusMenu(enable: Boolean) {
        meetingActivityViewMvx.enableVoiceFocusMenu(enable)
    }
}
