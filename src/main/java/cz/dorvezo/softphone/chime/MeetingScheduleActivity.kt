/*
 * Runs a two-step meeting scheduling flow whose state lives in one ChimeScheduleMeetingData that
 * each step copies its own fields into: step one supplies the room and dates, step two the title
 * and description. On confirmation it asks the calendar provider for overlapping events and for
 * events within 15 minutes, and shows any it finds. Otherwise, or after the user confirms anyway,
 * it hands a new event to the calendar UI. The data is saved in the instance state, and step one
 * is shown only on a fresh start.
 */
package cz.dorvezo.softphone.chime

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.app.Activity
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProvider
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.fragment.CalendarUISupportDialog
import cz.dorvezo.softphone.chime.fragment.ChimeScheduleConflictsDialog
import cz.dorvezo.softphone.chime.fragment.MeetingConfirmFragment
import cz.dorvezo.softphone.chime.fragment.MeetingScheduleFragment
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsPresenter
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleActivityViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleActivityViewMvxImpl
import cz.dorvezo.softphone.chime.utils.getMeetingEventDescription
import kotlinx.coroutines.launch

/**
 * Schedules a meeting in the calendar picked in the Chime settings: the room and time (step 1), the title and
 * description (step 2), a warning about overlapping or close events, then the calendar's own event UI.
 * Started with the room to preselect in the extra "selected_room" (optional).
 */
class MeetingScheduleActivity : Activity(),
    MeetingScheduleActivityViewMvx.Listener,
    MeetingScheduleFragment.MeetingScheduleInterface,
    MeetingConfirmFragment.MeetingConfirmInterface,
    ChimeScheduleConflictsDialog.DialogInterface {

    private lateinit var viewMvx: MeetingScheduleActivityViewMvx
    private lateinit var calendarProvider: ChimeCalendarProvider
    /**
     * Each callback copies only the fields its own step owns. Going back from step two to step one
     * therefore keeps the title and description already typed.
     */
    private var meetingData = ChimeScheduleMeetingData()
    /**
     * Set once the calendar UI returns a created event. While it is null, showing the event in the
     * calendar does nothing.
     */
    private var scheduledEvent: ChimeCalendarEvent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        calendarProvider = ChimeCalendarProviders.createProviderInterface(this)
        viewMvx = MeetingScheduleActivityViewMvxImpl(layoutInflater, savedInstanceState, null, supportFragmentManager)
        viewMvx.registerListener(this)
        setContentView(viewMvx.rootView)
        // On recreation the saved data is reused and showMeetingSchedule is not called again.
        val savedData = savedInstanceState?.getParcelable<ChimeScheduleMeetingData>(MEETING_DATA)
        if (savedData != null) {
            meetingData = savedData
        } else {
            // A missing room extra gives null, so the data starts with no room preselected.
            meetingData = ChimeScheduleMeetingData(intent.getParcelableExtra<ChimeMeetingRoom>(SELECTED_ROOM))
            viewMvx.showMeetingSchedule(meetingData)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(MEETING_DATA, meetingData)
    }

    override fun onScheduleMeetingCompleted(data: ChimeScheduleMeetingData) {
        // Takes only the room and dates from step one; the title and description already in
        // meetingData stay as they are.
        meetingData = meetingData.copy(
            room = data.room,
            eventStartDate = data.eventStartDate,
            eventEndDate = data.eventEndDate
        )
        viewMvx.showMeetingConfirmation(meetingData)
    }

    override fun onScheduleMeetingCancel() {
        finish()
    }

    override fun onConfirmMeetingCancel(meetingScheduleData: ChimeScheduleMeetingData) {
        // Going back still stores the title and description from step two, so the typed text is
        // not lost while step one is shown.
        meetingData = meetingData.copy(
            eventTitle = meetingScheduleData.eventTitle,
            userDescription = meetingScheduleData.userDescription
        )
        viewMvx.showMeetingSchedule(meetingData)
    }

    override fun onScheduleMeetingConfirmed(meetingScheduleData: ChimeScheduleMeetingData) {
        meetingData = meetingData.copy(
            eventTitle = meetingScheduleData.eventTitle,
            userDescription = meetingScheduleData.userDescription
        )
        // Without both dates the title is stored but nothing is checked or scheduled, and the
        // method returns without any visible change.
        val start = meetingData.eventStartDate ?: return
        val end = meetingData.eventEndDate ?: return
        viewMvx.showLoading(true)
        // The two queries run one after the other: the close-together query starts only when the
        // overlap result arrives, and loading is hidden only after both have answered.
        calendarProvider.getOverlapEvents(start, end) { overlapEvents ->
            calendarProvider.getCloseTogetherEvents(start, end, CLOSE_TOGETHER_TOLERANCE_MS) { closeEvents ->
                viewMvx.showLoading(false)
                // Events found by both queries are listed only as overlaps. For example, overlap
                // ids {1} and close ids {1, 2} leave close-together ids {2}.
                val closeTogetherEvents = closeEvents.filter { close -> overlapEvents.none { it.id == close.id } }
                // With no conflict of either kind the event is scheduled at once. Otherwise the
                // conflicts are shown, and scheduling waits for onConfirmClicked.
                if (overlapEvents.isEmpty() && closeTogetherEvents.isEmpty()) {
                    scheduleEvent()
                } else {
                    viewMvx.showConflicts(overlapEvents, closeTogetherEvents)
                }
            }
        }
    }

    override fun onConfirmClicked() {
        scheduleEvent()
    }

    override fun onReviewConflictsClicked() {
        // Opens the stored calendar account at the meeting's start date. It does nothing when
        // either the account or the start date is missing.
        val account = ChimeSettingsPresenter.getStoredCalendarAccount() ?: return
        val start = meetingData.eventStartDate ?: return
        calendarProvider.getUIInterface().openCalendar(account, start)
    }

    override fun onCompleteClicked() {
        finish()
    }

    override fun onShowEventInCalendarClicked() {
        scheduledEvent?.let { calendarProvider.getUIInterface().openEvent(it) }
    }

    /**
     * Builds the event from meetingData and hands it to the calendar UI. A non-null result leads
     * to the success screen; a null result shows the calendar-support dialog instead.
     */
    private fun scheduleEvent() {
        // A missing account or date ends the method before loading is shown, so nothing visible
        // happens.
        val account = ChimeSettingsPresenter.getStoredCalendarAccount() ?: return
        val start = meetingData.eventStartDate ?: return
        val end = meetingData.eventEndDate ?: return
        val event = ChimeCalendarEvent(
            ownerAccount = account,
            title = meetingData.eventTitle,
            description = getMeetingEventDescription(meetingData),
            eventStartDate = start,
            eventEndDate = end
        )
        viewMvx.showLoading(true)
        calendarProvider.getUIInterface().scheduleEvent(event) { result ->
            viewMvx.showLoading(false)
            if (result != null) {
                // Kept for onShowEventInCalendarClicked.
                scheduledEvent = result
                viewMvx.showSuccess()
            } else {
                showCalendarUISupportDialog()
            }
        }
    }

    private fun showCalendarUISupportDialog() {
        // Runs in lifecycleScope, so this work is cancelled together with the activity's
        // lifecycle.
        lifecycleScope.launch {
            // Without a stored calendar, no dialog is shown.
            val calendar = ChimeSettingsPresenter.getStoredCalendar(calendarProvider) ?: return@launch
            val dialog = CalendarUISupportDialog()
            val args = Bundle()
            // The dialog receives the calendar type through its arguments, which are kept when the
            // fragment is recreated.
            args.putString(CalendarUISupportDialog.CALENDAR_TYPE, calendar.calendarType.value)
            dialog.arguments = args
            dialog.show(supportFragmentManager, CalendarUISupportDialog.TAG)
        }
    }

    companion object {
        const val SELECTED_ROOM = "selected_room"
        private const val MEETING_DATA = "meeting_data"
        /**
         * 15 × 60 × 1000 = 900000 ms, that is 15 minutes. It is passed as the tolerance to
         * getCloseTogetherEvents.
         */
        private const val CLOSE_TOGETHER_TOLERANCE_MS = 15 * 60 * 1000L
    }
}
