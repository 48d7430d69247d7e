/*
 * Builds the screen for scheduling a meeting: the user picks a room, a start date and a duration,
 * and the screen shows the end time computed from them. The text fields themselves hold the state,
 * since start and end are kept as strings in one date pattern and parsed again whenever they are
 * needed. Every edit goes through onChange, which recomputes the end time and then re-checks
 * whether Next may be enabled. Cancel, Next and room-selection clicks are passed on to every
 * registered listener, which then reads the result through getSelectedData.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentMeetingScheduleBinding
import cz.dorvezo.softphone.chime.adapter.MeetingDurationsAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.fragment.DateTimePicker
import cz.dorvezo.softphone.chime.utils.getParsedDateClient
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import java.util.Date

class MeetingScheduleFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<MeetingScheduleFragmentViewMvx.Listener>(),
    MeetingScheduleFragmentViewMvx,
    ChimeEditText.Listener {

    /**
     * Inflated without attaching to the container; init then makes its root the view's rootView.
     */
    private val viewBinding: FragmentMeetingScheduleBinding =
        FragmentMeetingScheduleBinding.inflate(inflater, container, false)

    /**
     * Set only by setRoomSelected; while null, Next stays disabled and getSelectedData returns
     * null.
     */
    private var selectedRoom: ChimeMeetingRoom? = null
    private var dateTimePicker: DateTimePicker

    init {
        // This must come first, because the picker, the layout manager and the adapter below all
        // take their context from rootView.
        rootView = viewBinding.root
        dateTimePicker = DateTimePicker(rootView.context)
        viewBinding.eventSetupDurations.layoutManager =
            LinearLayoutManager(rootView.context, LinearLayoutManager.HORIZONTAL, false)
        viewBinding.eventSetupDurations.adapter =
            MeetingDurationsAdapter(rootView.context) { duration -> onDurationSelected(duration) }
        // With no item animator, a change in the selected duration chip redraws without an
        // animation.
        viewBinding.eventSetupDurations.itemAnimator = null
        viewBinding.meetingRoomSelectView.setListener(this)
        viewBinding.eventStartDateView.setListener(this)
        viewBinding.eventDurationSetupEdit.setListener(this)
        // Only digits, at most 3 characters, so a typed duration can be at most 999 minutes.
        viewBinding.eventDurationSetupEdit.apply {
            inputType = EditorInfo.TYPE_CLASS_NUMBER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setMaxLength(3)
            text = "30"
        }
        viewBinding.meetingScheduleTitle.text =
            AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_screen_title,"1")
        viewBinding.cancelButton.setOnClickListener {
            listeners.forEach {
                it.onCancelClicked()
            }
        }
        viewBinding.nextButton.setOnClickListener {
            listeners.forEach {
                it.onNextClicked()
            }
        }
        // The start date starts out empty, so the duration section is hidden and Next is disabled
        // until a start date is picked.
        updateDurationSetUpVisibility()
        enableNextButton(false)
    }

    /**
     * Returns data only when the room, the start and the end are all set; it does not check that
     * the end is after the start, which validateFields does.
     */
    override fun getSelectedData(): ChimeScheduleMeetingData? {
        val startDateString = viewBinding.eventStartDateView.text
        val endDateString = viewBinding.eventDurationEndTimeValue.text.toString()
        val room = selectedRoom
        return if (startDateString.isNotEmpty() && endDateString.isNotEmpty() && room != null) {
            val startDate = getParsedDateClient(startDateString, "MMMM dd, yyyy / HH:mm")
            val endDate = getParsedDateClient(endDateString, "MMMM dd, yyyy / HH:mm")
            ChimeScheduleMeetingData(room, eventStartDate = startDate, eventEndDate = endDate)
        } else {
            null
        }
    }

    /**
     * The room is applied on its own; the dates are shown only when both are non-null, and the
     * duration is derived from them in whole minutes, e.g. a gap of 2,700,000 ms / 1000 / 60 = 45.
     */
    override fun showSelectedData(data: ChimeScheduleMeetingData) {
        data.room?.apply {
            setRoomSelected(this)
        }
        data.eventStartDate?.apply {
            if (data.eventEndDate == null) {
                return@apply
            }
            viewBinding.eventStartDateView.text = getStringDateClient(this, "MMMM dd, yyyy / HH:mm")
            viewBinding.eventDurationEndTimeValue.text =
                getStringDateClient(data.eventEndDate, "MMMM dd, yyyy / HH:mm")
            val duration = ((data.eventEndDate.time - this.time)/1000/60).toInt()
            viewBinding.eventDurationSetupEdit.setText("$duration")
        }
    }

    override fun setRoomSelected(room: ChimeMeetingRoom) {
        selectedRoom = room
        val roomName =
            if (room.name.isEmpty()) room.id.toString()
            else room.name
        viewBinding.meetingRoomSelectView.text = roomName
    }

    /**
     * Picks the action by which field was clicked: the room field notifies the listeners, the
     * start field opens the date-time picker and writes the picked date in the shared pattern.
     */
    override fun onTextClicked(editText: ChimeEditText) {
        if (editText == viewBinding.meetingRoomSelectView) {
            listeners.forEach {
                it.onSelectRoomsClicked()
            }
        } else if (editText == viewBinding.eventStartDateView) {
            dateTimePicker.showPickDateAndTime { selectedDate ->
                viewBinding.eventStartDateView.text =
                    getStringDateClient(selectedDate, "MMMM dd, yyyy / HH:mm")
            }
        }
    }

    /**
     * A duration edit recomputes the end and highlights the matching chip; a start edit recomputes
     * the end from the current duration and shows or hides the duration section. Validation runs
     * after either.
     */
    override fun onChange(editText: ChimeEditText, text: String) {
        when (editText) {
            viewBinding.eventDurationSetupEdit -> {
                updateEndDate(text)
                updateSelectedDuration(text.toIntOrNull())
            }
            viewBinding.eventStartDateView -> {
                updateEndDate(viewBinding.eventDurationSetupEdit.text)
                updateDurationSetUpVisibility()
            }
        }
        validateFields()
    }

    /**
     * Called by the duration chips; writes into the same field that onChange reads the duration
     * from.
     */
    internal fun onDurationSelected(duration: Int) {
        viewBinding.eventDurationSetupEdit.text = duration.toString()
    }

    private fun enableNextButton(enable: Boolean) {
        viewBinding.nextButton.isEnabled = enable
        // A disabled button is drawn at 30% opacity.
        viewBinding.nextButton.alpha = if (enable) 1.0f else .3f
    }

    /**
     * Next is enabled only when a room is set, both dates are present, and the end is strictly
     * after the start.
     */
    private fun validateFields() {
        val startDateString = viewBinding.eventStartDateView.text
        val endDateString = viewBinding.eventDurationEndTimeValue.text.toString()
        if (selectedRoom != null && startDateString.isNotEmpty() && endDateString.isNotEmpty()) {
            val startDate = getParsedDateClient(startDateString, "MMMM dd, yyyy / HH:mm")
            val endDate = getParsedDateClient(endDateString, "MMMM dd, yyyy / HH:mm")
            enableNextButton(endDate.after(startDate))
        } else {
            enableNextButton(false)
        }
    }

    /**
     * Clears the end time when the duration is not a number, is zero or negative, or no start is
     * set, which in turn disables Next. For example, "45" becomes 45 * 1000 * 60 = 2,700,000 ms
     * added to the start.
     */
    private fun updateEndDate(durationText: String?) {
        val duration = durationText?.toLongOrNull()
        val startDateString = viewBinding.eventStartDateView.text
        if (duration == null ||
            duration <= 0 ||
            startDateString.isEmpty()
        ) {
            viewBinding.eventDurationEndTimeValue.text = ""
        } else {
            viewBinding.eventDurationEndTimeValue.text =
                getEndDateString(startDateString, duration * 1000 * 60)
        }
    }

    private fun updateDurationSetUpVisibility() {
        viewBinding.eventDurationLayout.visibility =
            if (viewBinding.eventStartDateView.text.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Non-numeric text gives null, which leaves the chip selection as it is; the cast relies on
     * the adapter set in init.
     */
    private fun updateSelectedDuration(duration: Int?) {
        if (duration == null) return
        (viewBinding.eventSetupDurations.adapter as MeetingDurationsAdapter)
            .updateSelectedDuration(duration)
    }

    /**
     * The sum is done in epoch milliseconds, so the end date moves to the next day when needed,
     * e.g. 23:30 plus 60 minutes gives 00:30 with the date advanced.
     */
    private fun getEndDateString(startDateText: String, durationMs: Long): String {
        val startDate = getParsedDateClient(startDateText, "MMMM dd, yyyy / HH:mm").time
        val endDate = startDate + durationMs
        return getStringDateClient(Date(endDate), "MMMM dd, yyyy / HH:mm")
    }

}
