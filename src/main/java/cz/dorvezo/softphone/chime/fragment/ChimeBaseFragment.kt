/*
 * Joins a meeting from a fragment and opens the meeting screen when the join succeeds. joinMeeting
 * first checks the audio permissions, then asks the shared meeting handler to join and waits for
 * its callback. If permissions are missing, it requests them and retries once enough grant
 * callbacks arrive. The callback lands in onJoinMeeting, which either opens MeetingActivity or
 * turns the failure reason into a password prompt, a subclass hook or a toast. meetingId and
 * requestId carry state between these steps, and onCreate must run before any join because it sets
 * meetingHandler.
 */
package cz.dorvezo.softphone.chime.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.softphone.app.ConferencingFragment
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FailureReason
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeBaseFragmentViewMvx
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo
import cz.dorvezo.softphone.chime.utils.getUserId
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.Util

abstract class ChimeBaseFragment : ConferencingFragment(), ChimeBaseFragmentViewMvx.Listener {

    companion object {
        const val MIME_TYPE = "text/plain"

        /**
         * These permissions are checked before every join, and their count decides when a join is
         * retried after a permission request.
         */
        val CHIME_PERMISSIONS: Permission = Permission.fromStrings(
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Holds the last id passed to joinMeeting, which is reused for the password retry, the
     * moderator hook and the retry after permissions are granted.
     */
    protected var meetingId: Long = 0L

    /**
     * Assigned in onCreate, so any use before that throws UninitializedPropertyAccessException.
     */
    protected lateinit var meetingHandler: ChimeMeetingHandler
    private var chimeBaseViewMvx: ChimeBaseFragmentViewMvx? = null

    /**
     * Counts grant callbacks since the last permission request and is reset to 0 just before each
     * request.
     */
    private var grantedPermissionCount = 0
    /**
     * A value of -1 means no join is waiting. It takes the id returned by the handler and goes
     * back to -1 in onJoinMeeting.
     */
    private var requestId = -1

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        meetingHandler = ChimeMeetingHandler.getInstance()
    }

    override fun onDestroy() {
        cancelRequest() // a join still waiting would answer a fragment that is gone
        super.onDestroy()
    }

    /**
     * Stops at the first permission that is not granted, so the result is true only when all of
     * them are held.
     */
    private fun hasPermissionsAlready(): Boolean {
        for (permissionString in CHIME_PERMISSIONS.permissionStrings) {
            val granted = ContextCompat.checkSelfPermission(requireContext(),
                    permissionString) ==
                    PackageManager.PERMISSION_GRANTED

            if (!granted) return false
        }
        return true
    }

    private fun onPermissionGranted() {
        // join once a callback has arrived for every requested permission
        grantedPermissionCount++
        if (grantedPermissionCount == CHIME_PERMISSIONS.permissionStrings.size) {
            // With two permissions the join runs on the second grant. A denied permission never
            // raises the count, and because the test is equality, extra callbacks past the total
            // do not start a second join.
            joinMeeting(meetingId)
        }
    }

    /**
     * Only positive ids are sent to the handler, and requestId itself is left unchanged here.
     */
    protected fun cancelRequest() {
        if (requestId > 0) {
            meetingHandler.cancelRequest(requestId)
        }
    }

    protected open fun joinMeeting(meetingId: Long, password: String = "") {
        // Stored before the permission check so that a join resumed after a grant or a password
        // prompt uses the same meeting.
        this.meetingId = meetingId
        if (hasPermissionsAlready()) {
            progressDialog(show = true)

            // The returned id is kept so that onDestroy can cancel a join that has not answered
            // yet.
            requestId = meetingHandler.joinMeeting(meetingId, password) { meetingInfo, meetingRoom, meetingAttendees, statusInfo ->
                onJoinMeeting(meetingInfo, meetingRoom, meetingAttendees, statusInfo)
            }
        } else {
            progressDialog(show = false)
            ToastUtil.longToast(R.string.chime_permission_error)
            grantedPermissionCount = 0
            // Only callbacks whose status is granted are counted toward the retry.
            CHIME_PERMISSIONS.request { _, status -> if (status.isGranted) onPermissionGranted() }
        }
    }

    protected fun onJoinMeeting(meetingInfo: ChimeJoinMeetingInfo, room: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>, statusInfo: StatusInfo) {
        // Clearing the id means a later cancelRequest does nothing for a join that has already
        // finished.
        requestId = -1
        progressDialog(show = false)

        if (statusInfo.success) startMeeting(meetingInfo, room, meetingAttendees)
        else if (!statusInfo.success) handleFailure(statusInfo)
    }

    private fun handleFailure(info: StatusInfo) {
        // Reasons not listed here do nothing, although the progress dialog has already been
        // hidden.
        when (info.reason) {
            FailureReason.PasswordRequired -> requestPasswordAndJoin()
            FailureReason.ModeratorPresenceRequired -> moderatorPresenceRequired(meetingId, shouldJoinAsMuted())
            FailureReason.CidOrNetworkMismatch -> chimeMeetingError(R.string.chime_meeting_cid_mismatch)
            FailureReason.MeetingSessionLocked -> chimeMeetingError(R.string.chime_meeting_meeting_locked)
            FailureReason.Blacklist -> chimeMeetingError(R.string.chime_meeting_user_blocked_by_service_provider)
            // A message from the status is shown as it stands; only an empty message falls back to
            // the generic start error.
            FailureReason.None -> if (info.message.isNotEmpty()) ToastUtil.longToast(info.message) else chimeMeetingError(
                    R.string.chime_meeting_start_error
            )
            else -> {
            }
        }
    }

    private fun requestPasswordAndJoin() {
        // The dialog lives in the child fragment manager, and the entered password runs
        // joinMeeting again for the stored meetingId.
        RequestPasswordFragment { password ->
            joinMeeting(meetingId, password)
        }.show(childFragmentManager, "RequestPasswordFragment")
    }

    private fun chimeMeetingError(error: Int) {
        progressDialog(show = false)
        ToastUtil.longToast(error)
    }

    protected fun shareMeeting(room: ChimeMeetingRoom) {
        Util.shareFile(
                activity,
                Util.ShareFileRequest.Builder()
                        .setExtra(getAggregatedMeetingInfo(room))
                        .setTitle(getString(R.string.share))
                        .setMimeType(MIME_TYPE)
                        .setSubject(getString(R.string.chime_meeting_share_meeting_room_info))
                        .build()
        )
    }

    protected open fun startMeeting(info: ChimeJoinMeetingInfo, room: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>) {
        // Throws if getUserId returns null. shouldJoinAsMuted is asked at launch time and travels
        // to the meeting screen in the setup.
        val meetingInitialSetup = MeetingSessionSetUp(getUserId()!!, room, info, shouldJoinAsMuted(), meetingAttendees.toList())

        val intent = Intent(activity, MeetingActivity::class.java).apply {
            putExtra("extra_meeting_initial_setup", meetingInitialSetup)
        }
        startActivity(intent)
    }

    /**
     * A value of -1 marks that no color was saved.
     */
    private var navigationBarColor = -1

    override fun onSelected() {
        super.onSelected()

        // The current color is saved before it is replaced so that onDeselected can put it back.
        navigationBarColor = requireActivity().window.navigationBarColor
        requireActivity().window.navigationBarColor = getNavigationBarColor()
    }

    override fun onDeselected() {
        super.onDeselected()

        // Without a saved color, as when the fragment was never selected, the bar is left
        // unchanged.
        if (navigationBarColor != -1) {
            requireActivity().window.navigationBarColor = navigationBarColor
        }
        navigationBarColor = -1
    }

    protected open fun setBaseView(baseViewMvx: ChimeBaseFragmentViewMvx) {
        chimeBaseViewMvx = baseViewMvx
    }

    open fun getNavigationBarColor(): Int {
        return AndroidUtil.getColor(R.color.chime_meeting_home_bottom_bar_color)
    }

    protected fun progressDialog(show: Boolean = false) {
        // Does nothing until setBaseView has been called, and the dialog stays unchanged whenever
        // the subclass's hideDialog returns true.
        chimeBaseViewMvx?.let {
            if (!hideDialog()) it.progressDialog(show)
        }
    }

    protected abstract fun moderatorPresenceRequired(meetingId: Long, joinAsMuted: Boolean)

    protected abstract fun shouldJoinAsMuted(): Boolean

    protected abstract fun hideDialog(): Boolean
}
