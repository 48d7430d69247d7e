/*
 * Hosts the meeting-scheduling flow inside an activity layout. Each step is swapped into one
 * container as a fragment, and the view can also show a blocking progress dialog, a conflicts
 * dialog and a final success layout. Every step fragment is created fresh and gets the meeting
 * data as a parcelable argument under "meeting_schedule_data". The confirm and review buttons
 * forward their clicks to all listeners. Fragment transactions and dialogs go through the
 * FragmentManager passed in by the owner.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ActivityMeetingScheduleBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.fragment.ChimeScheduleConflictsDialog
import cz.dorvezo.softphone.chime.fragment.MeetingConfirmFragment
import cz.dorvezo.softphone.chime.fragment.MeetingScheduleFragment

class MeetingScheduleActivityViewMvxImpl     // -------------------------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------------------------
    (
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    container: ViewGroup?,
    private val fragmentManager: FragmentManager
) : BaseObservableViewMvx<MeetingScheduleActivityViewMvx.Listener>(), MeetingScheduleActivityViewMvx {

    // -------------------------------------------------------------------------------------------
    // View binding
    // -------------------------------------------------------------------------------------------
    private val viewBinding: ActivityMeetingScheduleBinding

    // -------------------------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------------------------
    private val progressDialog: ProgressDialog

    // -------------------------------------------------------------------------------------------
    // Life cycle
    // -------------------------------------------------------------------------------------------
    init {
        viewBinding = ActivityMeetingScheduleBinding.inflate(inflater, container, false)
        rootView = viewBinding.root
        // The progress dialog is built once and reused by showLoading. It is indeterminate, and
        // setCancelable(false) stops the user from closing it with back.
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true
        viewBinding.confirmButton.setOnClickListener { v -> for (l in listeners) l?.onCompleteClicked() }
        viewBinding.reviewButton.setOnClickListener { v -> for (l in listeners) l?.onShowEventInCalendarClicked() }
    }

    // -------------------------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------------------------
    override fun showMeetingSchedule(meetingData: ChimeScheduleMeetingData) {
        showFragment(MeetingScheduleFragment(), meetingData)
    }

    override fun showMeetingConfirmation(meetingData: ChimeScheduleMeetingData) {
        showFragment(MeetingConfirmFragment(), meetingData)
    }

    override fun showSuccess() {
        // The container is only hidden: the step fragment in it stays attached.
        viewBinding.meetingScheduleContainer.visibility = View.GONE
        viewBinding.chimeScheduleMeetingCompleteLayout.visibility = View.VISIBLE
    }

    override fun showLoading(loading: Boolean) {
        if (loading) {
            // The isShowing checks keep repeated calls from showing the dialog twice or dismissing
            // a hidden one.
            if (!progressDialog.isShowing) {
                progressDialog.show()
            }
        } else if (!loading && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    override fun showConflicts(conflictEvents: List<ChimeCalendarEvent>, closeTogetherEvents: List<ChimeCalendarEvent>) {
        val dialog =
            ChimeScheduleConflictsDialog()
        val args = Bundle()
        // Bundle stores parcelables as arrays, so each list is converted. The dialog receives the
        // two lists under these two keys.
        args.putParcelableArray("conflict_events", conflictEvents.toTypedArray())
        args.putParcelableArray("close_together_events", closeTogetherEvents.toTypedArray())
        dialog.arguments = args
        // The tag lets the dialog be found again through the same FragmentManager.
        dialog.show(fragmentManager, "ChimeScheduleConflictsDialog")
    }

    // -------------------------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------------------------
    private fun showFragment(fragment: Fragment, data: ChimeScheduleMeetingData) {
        // Steps share no fragment state, so whatever one step needs from the previous one must
        // travel in data.
        val args = Bundle()
        args.putParcelable("meeting_schedule_data", data)
        fragment.arguments = args
        val transaction = fragmentManager.beginTransaction()
        // replace removes the fragment currently in the container. No back-stack entry is added,
        // so back does not return to the previous step.
        transaction.replace(viewBinding.meetingScheduleContainer.id, fragment)
        // commit runs asynchronously, so the fragment appears only after pending transactions
        // execute. Calling it after the host has saved its state throws IllegalStateException.
        transaction.commit()
    }
}
