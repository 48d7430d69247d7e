/*
 * Drives the schedule-meeting form, in which the user picks a room and confirms or cancels.
 * onCreateView wires the view, a presenter that loads rooms, and a ListItemPickerDialog that uses
 * this fragment as its data source. The picker pages through rooms by calling isNextPageAvailable
 * and onRequestNextPage, and it draws rows through getItemBinding and onBindItemHolder. Results go
 * to the parent MeetingScheduleInterface: onNextClicked passes on the selected data, while system
 * back and Cancel both end in onScheduleMeetingCancel. If the fragment arguments carry earlier
 * schedule data, the form starts filled in with it.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.viewbinding.ViewBinding

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeSelectRoomItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentViewMvxImpl

class MeetingScheduleFragment : Fragment(), MeetingScheduleFragmentViewMvx.Listener,
    MeetingScheduleFragmentPresenter.Listener, ListItemPickerDialog.DialogInterface<ChimeMeetingRoom>,
    ClientFragment<MeetingScheduleFragment.MeetingScheduleInterface> {

    private lateinit var presenter: MeetingScheduleFragmentPresenter
    private lateinit var roomSelectionPicker: ListItemPickerDialog<ChimeMeetingRoom>
    private lateinit var viewMvx: MeetingScheduleFragmentViewMvx

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        viewMvx = MeetingScheduleFragmentViewMvxImpl(inflater, container)
        viewMvx.registerListener(this)
        // The presenter and picker are rebuilt every time the view is created, so a recreated view
        // starts with fresh room data.
        presenter = MeetingScheduleFragmentPresenter()
        presenter.registerListener(this)
        roomSelectionPicker = ListItemPickerDialog()
        roomSelectionPicker.setTitle(
            AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_select_room_hint)
        )
        // Each emission replaces the picker's list with the presenter's current rooms.
        presenter.getRoomsSelectionData().observe(viewLifecycleOwner) {
            roomSelectionPicker.refreshList(it)
        }
        // The caller must use this exact key; with no argument the form starts empty.
        val scheduleData = arguments?.getParcelable<ChimeScheduleMeetingData?>("meeting_schedule_data")
        if (scheduleData != null) {
            viewMvx.showSelectedData(scheduleData)
        }

        val onBackPressed: () -> Unit = {
            goBack()
        }

        // Enabled from the start and removed with the view, this callback takes over system back
        // while the form is shown, so back goes to the parent's cancel instead of the default pop.
        activity?.onBackPressedDispatcher
            ?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {

                    onBackPressed()
                }
            })

        return viewMvx.rootView
    }

    /**
     * Presenter errors are silently dropped.
     */
    override fun onError(message: String) {}

    override fun isNextPageAvailable(): Boolean {
        return presenter.isRoomsSelectionDataAvailable()
    }

    override fun onRequestNextPage() {
        presenter.fetchRoomsSelectionData()
    }

    override fun getItemBinding(context: Context, parent: ViewGroup): ViewBinding {
        return ChimeSelectRoomItemBinding.inflate(LayoutInflater.from(context), parent, false)
    }

    override fun onBindItemHolder(itemHolder: ListItemPickerDialog.ListItemPickerHolder, item: ChimeMeetingRoom) {
        val itemBinding = itemHolder.itemBinding
        // getItemBinding only inflates ChimeSelectRoomItemBinding, so this check always passes for
        // holders the picker built from it.
        if (itemBinding is ChimeSelectRoomItemBinding) {
            // An unnamed room shows its id as the main text and hides the secondary line; for
            // example, name "" with id 42 shows just "42", while name "Board" with id 42 shows
            // "Board" above "42".
            if (item.name.isEmpty()) {
                itemBinding.mainTextView.text = item.id.toString()
                itemBinding.secondaryTextView.visibility = View.GONE
            } else {
                itemBinding.mainTextView.text = item.name
                itemBinding.secondaryTextView.text = item.id.toString()
                itemBinding.secondaryTextView.visibility = View.VISIBLE
            }
        }
    }

    override fun onItemSelected(item: ChimeMeetingRoom) {
        viewMvx.setRoomSelected(item)
    }

    override fun getParentInterface(): MeetingScheduleInterface? {
        return getParentInterface(MeetingScheduleInterface::class.java, this)
    }

    override fun onSelectRoomsClicked() {
        roomSelectionPicker.show(childFragmentManager, "ListItemPickerDialog")
    }

    override fun onNextClicked() {
        // Does nothing, with no message, when the view reports no complete selection.
        val selectedData = viewMvx.getSelectedData() ?: return
        getParentInterface()?.onScheduleMeetingCompleted(selectedData)
    }

    override fun onCancelClicked() {
        goBack()
    }

    /**
     * Shared by system back and the Cancel button, so both end the same way.
     */
    private fun goBack() {
        getParentInterface()?.onScheduleMeetingCancel()
    }

    /**
     * Contract a parent must implement to receive the result; getParentInterface looks it up, and
     * if none is found both outcomes are dropped.
     */
    interface MeetingScheduleInterface {
        fun onScheduleMeetingCompleted(data: ChimeScheduleMeetingData)
        fun onScheduleMeetingCancel()
    }
}
