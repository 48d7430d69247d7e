/*
 * Hosts the Chime meeting screens in two child containers: content_view holds whichever of five
 * tab fragments the bottom navigation picks, and fragment_view holds one overlay at a time, such
 * as the account initialization dialog, the meeting setup screen or the moderator-wait screen.
 * View and meeting-action callbacks are turned into requests on meetingHandler from the base
 * class. Progress is shown while a request runs, and the result goes to a toast or to the child
 * fragments. Room changes published by MeetingController reach the meetings list and any open
 * setup screen through updateMeetingRoom. Account updates that fail are retried once after the
 * account is reloaded to get its current version.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.MeetingScheduleActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.utils.cloudUserName
import cz.dorvezo.softphone.chime.utils.isAccountInitialized
import cz.dorvezo.util.ToastUtil

/**
 * Acts as the view listener and as the meeting action target, so both the bottom bar and the child
 * fragments call back into it.
 */
class ChimeFragment : ChimeBaseFragment(), ChimeFragmentViewMvx.Listener, MeetingActionInterface {

    companion object {
        val LOG = Log(ChimeFragment::class.java)
    }

    private lateinit var chimeFragmentViewMvx: ChimeFragmentViewMvx
    /**
     * Assigned by the private updateAccount before each request, so it is set before anything can
     * call it; it holds the reload-and-retry handler for the latest account update.
     */
    internal lateinit var updateAccountError: (StatusInfo) -> Unit

    /**
     * The tab fragments are created once with this fragment and reused on every tab switch.
     * chimeMeetingsFragment is also called directly to add, update or delete rooms even when it is
     * not the visible tab.
     */
    private val chimeHomeFragment = ChimeHomeFragment()
    private val chimeMeetingsFragment = ChimeMeetingsFragment()
    private val chimeHistoryFragment = ChimeHistoryFragment()
    private val chimeRecordingsFragment = ChimeRecordingsFragment()
    private val chimeSettingsFragment = ChimeSettingsFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Tied to the view lifecycle, so room updates stop reaching the children once the view is
        // destroyed.
        MeetingController.getInstance().meetingRoom.observe(viewLifecycleOwner, Observer {
           updateMeetingRoom(it)
        })
        chimeFragmentViewMvx = ChimeFragmentViewMvxImpl(inflater, container)
        setBaseView(chimeFragmentViewMvx)
        chimeFragmentViewMvx.registerListener(this)
        return chimeFragmentViewMvx.rootView
    }

    /**
     * Every time this screen is selected, checks again whether the account initialization overlay
     * is needed.
     */
    override fun onSelected() {
        super.onSelected()
        initializeAccount()
    }

    /**
     * Returns true only when an overlay was present in fragment_view. It then cancels any pending
     * request and removes that overlay; the removal uses a state-loss-tolerant commit so it can
     * also run from async callbacks.
     */
    override fun onCancelClicked(): Boolean {
        childFragmentManager.findFragmentById(R.id.fragment_view)?.let { fragment ->
            onSelected()
            cancelRequest()
            childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            return true
        }
        return false
    }

    /**
     * True only while the moderator-wait screen is the overlay.
     */
    override fun hideDialog(): Boolean {
        childFragmentManager.findFragmentById(R.id.fragment_view)?.let { fragment ->
            return fragment is ModeratorPresenceRequiredFragment
        }
        return false
    }

    /**
     * Reuses a moderator-wait screen that is already shown by asking it to wait and retry;
     * otherwise opens a new one with the meeting id and the muted choice as arguments.
     */
    override fun moderatorPresenceRequired(meetingId: Long, joinAsMuted: Boolean) {
        (childFragmentManager.findFragmentById(R.id.fragment_view) as? ModeratorPresenceRequiredFragment)?.let { fragment ->
            fragment.waitAndJoinAgain()
        } ?: run {
            ModeratorPresenceRequiredFragment().also {
                val bundle = Bundle()
                bundle.putBoolean("extra_join_as_muted", joinAsMuted)
                bundle.putLong(ModeratorPresenceRequiredFragment.EXTRA_MEETING_ID, meetingId)
                it.arguments = bundle
                doFragmentTransaction(it)
            }
        }
    }

    /**
     * While the initialization dialog is shown, back is reported as unhandled; otherwise it closes
     * any overlay, the same as cancel.
     */
    override fun onBackPressed(): Boolean {
        if (!isAccountInitializationDialogShown()) {
            return onCancelClicked()
        }
        return false
    }

    override fun onNavigationItemSelected(itemId: Int) {
        // Any unknown item id falls back to the home tab.
        val fragment = when(itemId) {
            R.id.home -> chimeHomeFragment
            R.id.meetings -> chimeMeetingsFragment
            R.id.history -> chimeHistoryFragment
            R.id.recordings -> chimeRecordingsFragment
            R.id.settings -> chimeSettingsFragment
            else -> {
                chimeHomeFragment
            }
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.content_view, fragment)
            .commit()
    }

    override fun startMeeting(
        roomInfo: ChimeJoinMeetingInfo,
        room: ChimeMeetingRoom,
        attendees: Array<ChimeMeetingAttendee>
    ) {
        // After the base class starts the meeting, lets the home tab react if it is visible, then
        // closes any overlay, such as the moderator-wait screen.
        super.startMeeting(roomInfo, room, attendees)
        childFragmentManager.findFragmentById(R.id.content_view)?.let { fragment ->
            if (fragment is ChimeHomeFragment) {
                fragment.onMeetingJoined()
            }
        }
        this.onCancelClicked()
    }

    /**
     * A message from the status is preferred; an empty one falls back to the generic update error
     * text.
     */
    internal fun onUpdateMeetingError(it: StatusInfo) {
        if (it.message.isNotEmpty()) {
            ToastUtil.longToast(it.message)
        } else {
            ToastUtil.longToast(R.string.chime_meeting_data_update_error)
        }
    }

    /**
     * error is a string resource id, used only when the failed status carries no message.
     */
    private fun handleRoomUpdateResponse(it: ChimeMeetingRoom, statusInfo: StatusInfo, error: Int) {
         if (statusInfo.success) {
            updateMeetingRoom(it)
        } else {
            if (statusInfo.message.isNotEmpty()) {
                ToastUtil.longToast(statusInfo.message)
            } else {
                ToastUtil.longToast(error)
            }
        }
    }

    override fun onAssignPstnPinRequest(meetingId: Long) {
        progressDialog(true)
        // Progress is hidden inside the callback, before the result is handled, whether the
        // request succeeded or failed.
        meetingHandler.assignPstnPin(meetingId) { meetingData, statusInfo ->
            progressDialog(false)
            handleRoomUpdateResponse(meetingData, statusInfo, R.string.chime_meeting_unable_assign_pstn_pin)
        }
    }

    override fun onDeletePstnPinRequest(meetingId: Long) {
        progressDialog(true)
        meetingHandler.deletePstnPin(meetingId) { meetingData, statusInfo ->
            progressDialog(false)
            handleRoomUpdateResponse(meetingData, statusInfo, R.string.chime_meeting_unable_un_assign_pstn_pin)
        }
    }

    override fun onMeetingUpdateRequest(
        meetingId: Long,
        version: Long,
        commands: List<FieldChange>,
        showProgress: Boolean
    ) {
        // An empty command list sends nothing and shows no progress. showProgress only decides
        // whether the spinner appears; both callbacks hide it anyway.
        if (commands.isNotEmpty()) {
            val changeCommands = commands.toTypedArray()
            progressDialog(showProgress)
            // The error resource and the error lambda come before the trailing success lambda,
            // which pushes the returned room to the list and the setup screen.
            meetingHandler.updateMeeting(
                meetingId,
                changeCommands,
                version,
                R.string.chime_meeting_data_update_error,
                { progressDialog(false); onUpdateMeetingError(it) }
            ) { meetingData ->
                progressDialog(false)
                updateMeetingRoom(meetingData)
            }
        }
    }

    override fun onAddModeratorRequest(meetingId: Long, cloudUserName: String) {
        progressDialog(true)
        meetingHandler.assignModerator(meetingId, cloudUserName) { meetingData, statusInfo ->
            progressDialog(false)
            handleRoomUpdateResponse(meetingData, statusInfo, R.string.chime_meeting_unable_add_moderator)
        }
    }

    override fun onDeleteMeetingRequest(meetingId: Long) {
        progressDialog(true)
        // On success, the open overlay (normally the setup screen for this room) is closed before
        // the room is removed from the meetings list.
        meetingHandler.deleteMeeting(meetingId) {
            progressDialog(false)
            if (it.success) {
                ToastUtil.longToast(R.string.chime_meeting_deleted)
                onCancelClicked()
                chimeMeetingsFragment.deleteMeeting(meetingId)
            } else {
                if (it.message.isNotEmpty()) {
                    ToastUtil.longToast(it.message)
                } else {
                    ToastUtil.longToast(R.string.chime_meeting_delete_error)
                }
            }
        }
    }

    override fun onAccountUpdateRequest(accountId: String, version: Long, commands: List<FieldChange>) {
        if (commands.isNotEmpty()) {
            // The callback is empty; a failure goes through the reload-and-retry path of the
            // private updateAccount.
            updateAccount(accountId, version, commands.toTypedArray()) { _, _ -> }
        }
    }

    override fun onMeetingCreated(meetingData: ChimeMeetingRoom) {
        chimeMeetingsFragment.addMeeting(meetingData)
    }

    override fun onShowProgressDialog(shouldShow: Boolean) {
        progressDialog(shouldShow)
    }

    override fun onJoinMeeting(meetingId: Long) {
        joinMeeting(meetingId)
    }

    override fun onShareMeetingClicked(meetingData: ChimeMeetingRoom) {
        shareMeeting(meetingData)
    }

    override fun onMeetingSetup(meetingData: ChimeMeetingRoom) {
        setupMeeting(meetingData)
    }

    override fun onMeetingSchedule(meetingData: ChimeMeetingRoom?) {
        scheduleMeeting(meetingData)
    }

    override fun getNavigationBarColor(): Int {
        return AndroidUtil.getColor(R.color.chime_meeting_home_bottom_bar_bg_color)
    }

    override fun shouldJoinAsMuted(): Boolean {
        // Precedence: a muted choice made on the moderator-wait screen, then the fetched Chime
        // account, then the "chimeJoinAsMuted" string of the default registration account, where
        // only "1" means muted; with none of these, false.
        childFragmentManager.findFragmentById(R.id.fragment_view)?.let { fragment ->
            if (fragment is ModeratorPresenceRequiredFragment) {
                return fragment.shouldJoinAsMuted()
            }
        }
        // the user's choice in the Chime settings, once the account is fetched
        meetingHandler.chimeAccount?.let { return it.joinAsMuted }
        Instance.Registration.getDefaultAccount()?.let { account ->
            return (account.getString("chimeJoinAsMuted") == "1")
        }
        return false
    }

    private fun updateMeetingRoom(meetingData: ChimeMeetingRoom?) {
        // Null updates are ignored. The meetings list is always updated, but the setup screen is
        // updated only if it is the current overlay.
        if (meetingData != null) {
            chimeMeetingsFragment.updateMeeting(meetingData)
            childFragmentManager.findFragmentById(R.id.fragment_view)?.let { fragment ->
                if (fragment is ChimeMeetingSetupFragment) {
                    fragment.updateRoom(meetingData)
                }
            }
        }
    }

    private fun setupMeeting(meetingData: ChimeMeetingRoom) {
        // Clears any progress dialog before the setup overlay opens with the room and the cloud
        // user name as arguments.
        progressDialog(false)
        val fragment = ChimeMeetingSetupFragment()
        val bundle = Bundle()
        bundle.putParcelable("MEETING_DATA_KEY", meetingData)
        bundle.putString("CLOUD_USER_NAME", cloudUserName)
        fragment.arguments = bundle
        doFragmentTransaction(fragment)
    }

    private fun scheduleMeeting(meetingData: ChimeMeetingRoom?) {
        val intent = Intent(context, MeetingScheduleActivity::class.java)
        // With a null room, the schedule screen opens with no preselected room.
        meetingData?.let {
            intent.putExtra("selected_room", it)
        }
        startActivity(intent)
    }

    /**
     * replace keeps at most one overlay in fragment_view. Nothing is added to the back stack, so
     * overlays are closed only through onCancelClicked and onBackPressed.
     */
    private fun doFragmentTransaction(fragment: Fragment) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_view, fragment)
        fragmentTransaction.commit()
    }

    private fun isAccountInitializationDialogShown(): Boolean {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        return (fragment != null && fragment is ChimeInitializationDialog)
    }

    private fun initializeAccount() {
        // The second check stops a second initialization dialog from replacing the one already
        // shown.
        if (!isAccountInitialized() && !isAccountInitializationDialogShown()) {
            doFragmentTransaction(ChimeInitializationDialog())
        }
    }

    private fun updateAccount(accountId: String, version: Long, fieldChanges: Array<FieldChange>, callback: (success: Boolean, meetingData: ChimeAccount?) -> Unit) {
        // On failure, reload the account and retry the update with its current version
        updateAccountError = {
            meetingHandler.getAccount(true) { account, info ->
                if (info.success) {
                    // The retry passes its own error lambda, so a second failure reports
                    // callback(false, account) instead of reloading again. For example, version 4
                    // is rejected, the reload returns version 5, and one retry is sent with
                    // version 5.
                    updateAccount(accountId, account.version, fieldChanges, callback) { callback(false, account) }
                } else {
                    callback(false, account)
                }
            }
        }
        // Starts the first attempt, using the retry handler stored just above as its error
        // handler.
        updateAccount(accountId, version, fieldChanges, callback, updateAccountError)
    }

    /**
     * Sends the changes with the given version. Success calls callback(true, account); any failure
     * is passed to the caller's error handler instead of the callback.
     */
    internal fun updateAccount(accountId: String, version: Long, fieldChanges: Array<FieldChange>, callback: (success: Boolean, meetingData: ChimeAccount?) -> Unit, error: (StatusInfo) -> Unit) {
        meetingHandler.updateAccount(accountId, fieldChanges, version) { account, statusInfo ->
            if (statusInfo.success) {
                callback(true, account)
            } else {
                error(statusInfo)
            }
        }
    }

    override fun getSoftInputMode(): Int {
        // The window is neither resized nor panned when the soft keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

}
