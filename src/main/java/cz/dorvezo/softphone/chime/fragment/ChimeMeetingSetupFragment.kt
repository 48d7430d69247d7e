/*
 * Provides the screen for editing a single Chime meeting room taken from the fragment arguments.
 * User actions from the view arrive through the listener methods and go to the parent
 * MeetingActionInterface as update, join, delete, moderator and PSTN PIN requests. Each update
 * request carries the stored room's id and version. updateRoom must be called with fresh room data
 * so that later requests and the view reflect the latest version. If there is no parent interface,
 * each of these calls does nothing.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingSetupFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingSetupFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.utils.copyText
import cz.dorvezo.softphone.chime.utils.hideSoftKeyboard
import cz.dorvezo.util.ToastUtil

import java.util.Date

class ChimeMeetingSetupFragment : HomeFragment(), ChimeMeetingSetupFragmentViewMvx.Listener,
    ClientFragment<MeetingActionInterface> {
    private lateinit var chimeMeetingSetupFragmentViewMvx: ChimeMeetingSetupFragmentViewMvx
    /**
     * Replaced by updateRoom. Its id and version are read again on every update request, so they
     * always come from the latest room passed in.
     */
    private lateinit var meetingRoom: ChimeMeetingRoom
    private lateinit var dateTimePicker: DateTimePicker
    private lateinit var regionPickerFragment: RegionPickerFragment

    companion object {
        val LOG = Log(ChimeMeetingSetupFragment::class.java)
        const val MEETING_DATA_KEY = "MEETING_DATA_KEY"
        const val CLOUD_USER_NAME = "CLOUD_USER_NAME"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Called here so the navigation bar colour is set as soon as the view is created. It uses
        // requireActivity, so the fragment must already be attached.
        onSelected()
        // Throws if the arguments lack a ChimeMeetingRoom under MEETING_DATA_KEY. The caller must
        // always supply one.
        meetingRoom = arguments?.getParcelable(MEETING_DATA_KEY)!!
        // The picker is built before the view so that the view can show the region name for the
        // room's current mediaRegion. Its callback forwards the chosen name and value to the view.
        regionPickerFragment =
            RegionPickerFragment(meetingRoom.mediaRegion) { name, value ->
                chimeMeetingSetupFragmentViewMvx.onRegionSelected(name, value)
            }

        chimeMeetingSetupFragmentViewMvx = ChimeMeetingSetupFragmentViewMvxImpl(
            inflater,
            container,
            meetingRoom,
            regionPickerFragment.getRegionName(),
            arguments?.getString(CLOUD_USER_NAME))
        chimeMeetingSetupFragmentViewMvx.registerListener(this)
        dateTimePicker = DateTimePicker(requireActivity())

        return chimeMeetingSetupFragmentViewMvx.rootView
    }

    override fun onDestroyView() {
        hideSoftKeyboard(activity)
        super.onDestroyView()
    }

    override fun getParentInterface(): MeetingActionInterface? =
        getParentInterface(MeetingActionInterface::class.java, this)

    override fun getSoftInputMode(): Int = SOFT_INPUT_ADJUST_RESIZE

    /**
     * The pending field changes are sent before the join request, so the parent receives the
     * update first. The meeting id to join comes from the view, separate from meetingRoom.id.
     */
    override fun onJoinClicked(meetingId: Long, fieldChanges: List<FieldChange>) {
        getParentInterface()?.onMeetingUpdateRequest(meetingRoom.id, meetingRoom.version, fieldChanges)
        getParentInterface()?.onJoinMeeting(meetingId)
    }

    override fun onDeleteClicked(meetingId: Long) =
        getParentInterface()?.onDeleteMeetingRequest(meetingId)

    override fun onCopyTextClicked(text: String) {
        copyText(text)
        ToastUtil.shortToast(R.string.chime_meeting_password_copied)
    }

    override fun onDatePickerClicked() {
        dateTimePicker.showPickDate { date: Date ->
            chimeMeetingSetupFragmentViewMvx.onDateSelected(date)
        }
    }

    override fun onSelected() {
        super.onSelected()
        requireActivity().window.navigationBarColor = AndroidUtil.getColor(R.color.chime_meeting_setup_bg)
    }

    override fun onRegionPickerClicked() {
        regionPickerFragment.show(childFragmentManager, "RegionPickerFragment")
    }

    override fun onShareMeetingClicked() =
        getParentInterface()?.onShareMeetingClicked(meetingRoom)

    /**
     * Pending changes are sent even on cancel, then the screen is left through goBack.
     */
    override fun onCancelClicked(fieldChanges: List<FieldChange>) {
        getParentInterface()?.onMeetingUpdateRequest(meetingRoom.id,
            meetingRoom.version,
            fieldChanges)
        goBack()
    }

    override fun onAddModerator(cloudUsername: String) =
        getParentInterface()?.onAddModeratorRequest(meetingRoom.id, cloudUsername)

    override fun onAssignPstnPin(meetingId: Long) =
        getParentInterface()?.onAssignPstnPinRequest(meetingId)

    override fun onDeletePstnPin(meetingId: Long) =
        getParentInterface()?.onDeletePstnPinRequest(meetingId)

    /**
     * Builds the full new moderators list without userId. For example, moderators a, b, c with
     * userId b gives ["a", "c"]. If userId is not among them, the unchanged list is sent. Unlike
     * the other update requests, this one passes isFresh = true.
     */
    override fun onRemoveModerator(userId: String) {
        val moderatorArray = Json.Array()
        meetingRoom.moderators
            .map { it.id }
            .filterNot { it == userId }
            .forEach { moderatorArray.add(it) }
        val fieldChanges = mutableListOf(
            FieldChange(
                "moderators",
                Json(moderatorArray)
            )
        )
        getParentInterface()?.onMeetingUpdateRequest(meetingRoom.id,
            meetingRoom.version,
            fieldChanges,
            isFresh = true)
    }

    /**
     * Must be called after the parent applies a change. Otherwise the next request would carry the
     * old version.
     */
    fun updateRoom(roomData: ChimeMeetingRoom) {
        meetingRoom = roomData
        chimeMeetingSetupFragmentViewMvx.onRoomUpdate(roomData)
    }

    /**
     * The fragment deselects itself before asking the parent to handle the cancel.
     */
    private fun goBack() {
        onDeselected()
        getParentInterface()?.onCancelClicked()
    }
}
