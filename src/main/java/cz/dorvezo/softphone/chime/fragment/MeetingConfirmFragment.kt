/*
 * Shows the meeting schedule passed in the fragment arguments and reports the user's choice to the
 * parent's MeetingConfirmInterface. Next sends the view's current selection to
 * onScheduleMeetingConfirmed, while Cancel and the system back press both send it to
 * onConfirmMeetingCancel. If no parent implements the interface, these calls are skipped.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.app.Fragment
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.mvxview.MeetingConfirmFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingConfirmFragmentViewMvxImpl

class MeetingConfirmFragment : Fragment(), MeetingConfirmFragmentViewMvx.Listener,
    ClientFragment<MeetingConfirmFragment.MeetingConfirmInterface> {
    override fun getParentInterface(): MeetingConfirmInterface? {
        return getParentInterface(MeetingConfirmInterface::class.java, this)
    }

    interface MeetingConfirmInterface {
        fun onScheduleMeetingConfirmed(meetingScheduleData: ChimeScheduleMeetingData)
        fun onConfirmMeetingCancel(meetingScheduleData: ChimeScheduleMeetingData)
    }

    private lateinit var viewMvx: MeetingConfirmFragmentViewMvx
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewMvx = MeetingConfirmFragmentViewMvxImpl(inflater, container)
        viewMvx.registerListener(this)
        // If the argument is missing, the view gets no preset data.
        arguments?.getParcelable<ChimeScheduleMeetingData>(
            "meeting_schedule_data"
        )?.let { viewMvx.showSelectedData(it) }

        // Tied to the view lifecycle so it is removed with the view; being enabled, it consumes
        // back presses, so the parent decides what leaving means.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    goBack()
                }
            }
        )
        return viewMvx.rootView
    }

    private fun goBack() {
        // Passes the selection as the view currently shows it, not the original argument.
        getParentInterface()?.onConfirmMeetingCancel(viewMvx.getSelectedData())
    }

    override fun onCancelClicked() {
        goBack()
    }

    override fun onNextClicked() {
        getParentInterface()?.onScheduleMeetingConfirmed(viewMvx.getSelectedData())
    }
}
