/*
 * Second step of meeting scheduling: a view with editable event title and description fields, plus
 * Cancel and Next buttons whose clicks go to every listener. The view also listens to both
 * ChimeEditText fields. After each change it checks the title again and enables Next only while
 * the title is non-empty. showSelectedData fills the fields from incoming meeting data.
 * getSelectedData reads them back into a new ChimeScheduleMeetingData that carries only the title
 * and the description.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentMeetingConfirmBinding
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.widget.ChimeEditText

class MeetingConfirmFragmentViewMvxImpl     // -------------------------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------------------------
    (inflater: LayoutInflater, container: ViewGroup?) :
    BaseObservableViewMvx<MeetingConfirmFragmentViewMvx.Listener?>(), MeetingConfirmFragmentViewMvx,
    ChimeEditText.Listener {

    // -------------------------------------------------------------------------------------------
    // View binding
    // -------------------------------------------------------------------------------------------
    private val viewBinding: FragmentMeetingConfirmBinding

    // -------------------------------------------------------------------------------------------
    // Life cycle
    // -------------------------------------------------------------------------------------------
    init {
        viewBinding = FragmentMeetingConfirmBinding.inflate(inflater, container, false)
        rootView = viewBinding.root
        viewBinding.eventTitleEdit.setListener(this)
        viewBinding.eventDescriptionEdit.setListener(this)
        // "2" is passed as the format argument of the screen title string.
        viewBinding.meetingScheduleTitle.text =
            AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_screen_title, "2")
        viewBinding.cancelButton.setOnClickListener { v -> for (l in listeners) l?.onCancelClicked() }
        viewBinding.nextButton.setOnClickListener { v -> for (l in listeners) l?.onNextClicked() }
        // Next starts disabled and stays so until an onChange callback finds a non-empty title.
        enableNextButton(false)
    }

    // -------------------------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------------------------
    override fun getSelectedData(): ChimeScheduleMeetingData? {
        val eventTitle = viewBinding.eventTitleEdit.text
        val eventDescription = viewBinding.eventDescriptionEdit.text
        // Only the title and the description are set, so the caller must merge them with the room
        // and any other fields it keeps.
        return ChimeScheduleMeetingData(eventTitle = eventTitle, userDescription = eventDescription)
    }

    override fun showSelectedData(meetingData: ChimeScheduleMeetingData) {
        val room = meetingData.room
        // The room must be non-null, or the !! throws.
        var roomName = room!!.name
        // A room without a name is shown by its id, so id 42 displays "42".
        if (roomName.isEmpty()) {
            roomName = room.id.toString()
        }
        var eventTitle = meetingData.eventTitle
        // An empty title is replaced by a default title built from the room name, falling back to
        // the id as above.
        if (eventTitle.isEmpty()) {
            eventTitle =
                AndroidUtil.getResources().getString(R.string.chime_meeting_event_title_format, roomName)
        }
        viewBinding.meetingRoomName.text = roomName
        viewBinding.eventTitleEdit.text = eventTitle
        viewBinding.eventDescriptionEdit.text = meetingData.userDescription
    }

    // -------------------------------------------------------------------------------------------
    // ChimeEditText.Listener
    // -------------------------------------------------------------------------------------------
    override fun onChange(view: ChimeEditText, value: String) {
        validateFields()
    }

    // -------------------------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------------------------
    private fun enableNextButton(enable: Boolean) {
        viewBinding.nextButton.isEnabled = enable
        // A disabled button is also dimmed to 30% opacity.
        viewBinding.nextButton.alpha = if (enable) 1.0f else 0.3f
    }

    private fun validateFields() {
        val eventTitle = viewBinding.eventTitleEdit.text
        enableNextButton(eventTitle.isNotEmpty())
    }
}
