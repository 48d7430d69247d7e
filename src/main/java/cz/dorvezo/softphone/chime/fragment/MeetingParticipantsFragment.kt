/*
 * Shows the meeting's participants in a bottom sheet and turns moderator taps on rows into calls
 * on ModeratorControlsHandler. The list is rebuilt from MeetingController.participantList whenever
 * the controller reports changed attendees or video tiles. The current room is read once at
 * construction and then kept current by an observer, because moderator assign and revoke need it.
 * When the view is destroyed, the parent OnDismissListener is notified, so every way of closing
 * the sheet reaches the parent.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.handler.ModeratorControlsHandler
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.MeetingParticipantsFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingParticipantsFragmentViewMvxImpl

class MeetingParticipantsFragment : BottomSheetDialogFragment(), MeetingParticipantsFragmentViewMvx.Listener,
    ClientFragment<OnDismissListener> {

    private val meetingController = MeetingController.getInstance()
    /**
     * Snapshot of the LiveData's current value, which may be null before a room is known; the
     * observer in onCreateView overwrites it on each later emission.
     */
    private var meetingRoom: ChimeMeetingRoom? = meetingController.meetingRoom.value
    private lateinit var meetingParticipantsFragmentViewMvx: MeetingParticipantsFragmentViewMvx
    private lateinit var moderatorControlsHandler: ModeratorControlsHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes two empty lambdas as the handler's callbacks.
        moderatorControlsHandler = ModeratorControlsHandler(meetingController, {}, {})
        // Sets the orientation of the host activity, not just this sheet, and nothing here sets it
        // back.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no room yet, the personal flag falls back to false; the flag is fixed for the life
        // of this view even if meetingRoom changes later.
        meetingParticipantsFragmentViewMvx =
            MeetingParticipantsFragmentViewMvxImpl(
                inflater, container, meetingController.videoTilesStates, meetingRoom?.personal ?: false
            )
        meetingParticipantsFragmentViewMvx.registerListener(this)

        // Both observers are bound to viewLifecycleOwner, so they stop with the view. They ignore
        // the emitted value and re-read the whole participantList on every change.
        meetingController.changedAttendees.observe(viewLifecycleOwner) {
            refreshData()
        }

        meetingController.changedVideoTiles.observe(viewLifecycleOwner) {
            refreshData()
        }

        meetingController.meetingRoom.observe(viewLifecycleOwner) {
            meetingRoom = it
        }

        return meetingParticipantsFragmentViewMvx.rootView
    }

    override fun getParentInterface(): OnDismissListener? {
        return getParentInterface(OnDismissListener::class.java, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, whether it came from onCancelClicked, a swipe or an outside
        // tap.
        getParentInterface()?.onDismiss()
    }

    private fun refreshData() {
        meetingParticipantsFragmentViewMvx.refreshData(meetingController.participantList)
    }

    override fun onCancelClicked() {
        dismiss()
    }

    override fun onMuteAllClicked() {
        moderatorControlsHandler.muteAll()
    }

    override fun onMicClicked(attendeeId: String) {
        moderatorControlsHandler.mute(attendeeId)
    }

    override fun onVideoClicked(attendeeId: String) {
        moderatorControlsHandler.disableCamera(attendeeId)
    }

    override fun onKickAttendeeClicked(attendeeId: String) {
        moderatorControlsHandler.kickAttendee(attendeeId)
    }

    override fun onMakeModeratorClicked(attendeeId: String) {
        // meetingRoom is passed as it stands and may still be null at this point.
        moderatorControlsHandler.assignModerator(meetingRoom, attendeeId)
    }

    override fun onRevokeModeratorClicked(attendeeId: String) {
        moderatorControlsHandler.unAssignModerator(meetingRoom, attendeeId)
    }

    companion object {
        const val TAG = "MeetingParticipantsFragment"
    }
}
