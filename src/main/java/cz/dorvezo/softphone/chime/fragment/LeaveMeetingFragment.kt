/*
 * Shows a bottom sheet that lets a user leave a meeting or end it for everyone, then forwards the
 * choice to the parent Listener and dismisses itself. updateView reads attendee roles and counts
 * from the MeetingController singleton and runs again each time changedAttendees emits. Every
 * teardown of the view ends with the parent's onDismiss.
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
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.LeaveMeetingFragmentMvx
import cz.dorvezo.softphone.chime.mvxview.LeaveMeetingFragmentMvxImpl
import cz.dorvezo.softphone.chime.role.UserRole

class LeaveMeetingFragment : BottomSheetDialogFragment(),
    LeaveMeetingFragmentMvx.Listener,
    ClientFragment<LeaveMeetingFragment.Listener> {

    companion object {
        const val TAG = "LeaveMeetingFragment"
    }

    interface Listener: OnDismissListener {
        fun onLeaveMeetingClicked()
        fun onEndMeetingForAllClicked()
    }

    private val meetingController = MeetingController.getInstance()
    private lateinit var leaveMeetingFragmentMvx: LeaveMeetingFragmentMvx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the hosting activity to portrait when the sheet is created, and nothing here sets
        // it back.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setStyle(STYLE_NORMAL, R.style.ChimeLeaveMeetingBottomSheetDialogTheme)
    }

    override fun getParentInterface(): Listener? {
        return getParentInterface(Listener::class.java, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        leaveMeetingFragmentMvx = LeaveMeetingFragmentMvxImpl(inflater, container)
        leaveMeetingFragmentMvx.registerListener(this)
        // If changedAttendees already holds a value, LiveData delivers it when observing starts,
        // so the view is filled at once. After that it is filled on each later change.
        meetingController.changedAttendees.observe(viewLifecycleOwner) {
            updateView()
        }

        return leaveMeetingFragmentMvx.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This also runs after the leave and end clicks dismiss the sheet, so the parent gets
        // onDismiss after either of those callbacks.
        getParentInterface()?.onDismiss()
    }

    override fun onLeaveMeetingClicked() {
        getParentInterface()?.onLeaveMeetingClicked()
        dismiss()
    }

    override fun onEndMeetingForAllClicked() {
        getParentInterface()?.onEndMeetingForAllClicked()
        dismiss()
    }

    override fun onCancelClicked() {
        dismiss()
    }

    fun updateView() {
        val myRole = meetingController.selfAttendee?.role
        val areAnyNonMods: Boolean
        val areAnyOtherMods: Boolean
        // Only the MODERATOR and OWNER roles count, and a null selfAttendee or role gives false.
        val isMod: Boolean = myRole == UserRole.MODERATOR || myRole == UserRole.OWNER
        val noOfPeople = meetingController.moderators.size
        if (isMod) {
            areAnyNonMods = meetingController.notModerators.isNotEmpty()
            // For example, a moderators list of size 1 with notModerators empty gives false for
            // both, so the first updateView argument is false. With size 2 it is true.
            areAnyOtherMods = noOfPeople > 1
        } else {
            // These values never change the result, because the false isMod in the first
            // argument's condition already makes it false.
            areAnyNonMods = true
            areAnyOtherMods = true
        }
        leaveMeetingFragmentMvx.updateView(isMod && (areAnyNonMods || areAnyOtherMods), noOfPeople)
    }

}
