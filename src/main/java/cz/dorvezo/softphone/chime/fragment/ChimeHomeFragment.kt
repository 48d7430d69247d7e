/*
 * Runs the Chime home screen. onCreateView builds the view-MVX object and registers this fragment
 * as listener on both that view and the presenter, and onViewCreated then observes the presenter's
 * upcoming events and calendar states. Most user actions come in as view callbacks: they check
 * input locally or ask the presenter asynchronously, then pass the result to the parent
 * MeetingActionInterface, which also shows and hides the progress dialog. The view field is
 * lateinit and set only in onCreateView, so any callback that touches it must run after that.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.ali.Log
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.ProviderState
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeHomeFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeHomeFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.mvxview.ChimeHomePresenter
import cz.dorvezo.util.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChimeHomeFragment : HomeFragment(), ChimeHomeFragmentViewMvx.Listener,
    ChimeHomePresenter.Listener, ClientFragment<MeetingActionInterface>,
    UpcomingMeetingInfoFragment.FragmentInterface {

    companion object {
        val LOG = Log(ChimeHomeFragment::class.java)
    }

    private lateinit var chimeHomeFragmentViewMvx: ChimeHomeFragmentViewMvx
    private lateinit var preferences: SharedPreferences
    /**
     * Coroutines launched here run on the main thread, so the view can be updated directly after
     * suspend calls such as getStoredCalendar return.
     */
    private val mainDispatcher = CoroutineScope(kotlinx.coroutines.Dispatchers.Main)

    /**
     * Built when the fragment is constructed; its lifecycle owner and listener are only attached
     * later, in onCreateView.
     */
    private val chimeHomePresenter = ChimeHomePresenter(this,)


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        preferences = requireActivity().getPreferences(Context.MODE_PRIVATE)
        chimeHomeFragmentViewMvx = ChimeHomeFragmentViewMvxImpl(inflater, container)
        chimeHomeFragmentViewMvx.registerListener(this)

        // Sets the lifecycle owner before the listener is registered.
        chimeHomePresenter.updateLifecycleOwner(this)
        chimeHomePresenter.registerListener(this)

        return chimeHomeFragmentViewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties both observers to the view, so a recreated view
        // gets fresh observers.
        chimeHomePresenter.upcomingEvents.observe(
            viewLifecycleOwner,
            chimeHomeFragmentViewMvx::showUpcomingMeetings
        )
        chimeHomePresenter.calendarsInfo.observe(
            viewLifecycleOwner,
            ::updateScheduleMeetingDisplay
        )
    }

    override fun getParentInterface(): MeetingActionInterface? {
        return getParentInterface(MeetingActionInterface::class.java, this)
    }

    /**
     * Trace: "123 456 789" passes the blank check, has no '-', loses its spaces and joins as
     * 123456789; "abc" fails toLongOrNull and shows the valid-ID toast.
     */
    override fun onJoinMeetingClicked(meetingId: String) {
        if (meetingId.isBlank()) {
            ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_alert_enter_meeting_id)
            return
        }

        // Check if we are dealing with a link or a meeting ID.
        val formattedMeetingId = processMeetingId(meetingId)
        // Handle any possible error, and make sure it's a number.
        if (formattedMeetingId.isNullOrBlank()) {
            ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_alert_enter_valid_meeting_id)
            return
        }

        // Removing spaces lets grouped IDs parse; toLongOrNull returns null both for letters and
        // for values beyond the Long range.
        val numericalMeetingId = formattedMeetingId.replace(" ", "").toLongOrNull()
        if (numericalMeetingId == null) {
            ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.chime_alert_enter_valid_meeting_id)
            return
        }

        getParentInterface()?.onJoinMeeting(numericalMeetingId)
    }

    /**
     * For a URL the last path segment is used; it, or any ID containing a '-', is cut at the first '-'.
     */
    private fun processMeetingId(meetingId: String): String? {
        // The check is case-sensitive and also matches https. When the URI has no path segments,
        // lastPathSegment is null, and the caller turns that into the valid-ID toast.
        return if (meetingId.startsWith("http")) {
            val meetingUri = Uri.parse(meetingId)
            extractMeetingId(meetingUri.lastPathSegment)
        } else if (meetingId.contains("-")) {
            extractMeetingId(meetingId)
        } else {
            meetingId
        }
    }

    /**
     * Scheduling is enabled only if a stored calendar exists, its type is a key in the state map,
     * and that state is not LoggedOut; with no stored calendar the result is false.
     */
    private fun updateScheduleMeetingDisplay(calendarsStateInfo: CalendarsStateInfo) {
        mainDispatcher.launch {
            val calendarType = chimeHomePresenter.getStoredCalendar()?.calendarType

            val isCalendarConnected = calendarType?.let {
                calendarsStateInfo.states.containsKey(it)
                        && calendarsStateInfo.states[it] != ProviderState.LoggedOut
            } ?: false

            chimeHomeFragmentViewMvx.enableScheduleMeeting(isCalendarConnected)
        }
    }

    /**
     * The progress dialog is hidden here only on failure; on success the join flow receives the
     * personal meeting ID.
     */
    override fun onPersonalMeetingClicked() {
        getParentInterface()?.onShowProgressDialog(true)
        chimeHomePresenter.getAccount { account, metadata ->
            if (metadata.success) {
                getParentInterface()?.onJoinMeeting(account.personalMeetingId)
            } else {
                getParentInterface()?.onShowProgressDialog(false)
            }
        }
    }

    override fun onSharePersonalMeetingClicked() {
        getParentInterface()?.onShowProgressDialog(true)
        chimeHomePresenter.getPersonalMeeting { meeting, metaData ->
            onGetMeetingResponse(meeting, metaData)
        }
    }

    override fun onCreateMeetingSetupClicked() {
        getParentInterface()?.onShowProgressDialog(true)
        createAndSetupMeeting()
    }

    /**
     * The button is disabled while the calendar check runs. With no stored calendar the block ends
     * at the next line, so the button stays disabled until updateScheduleMeetingDisplay sets it
     * again.
     */
    override fun onMeetingScheduleClicked() {
        mainDispatcher.launch {
            chimeHomeFragmentViewMvx.enableScheduleMeeting(false)
            val calendarType = chimeHomePresenter.getStoredCalendar()?.calendarType ?: return@launch
            val isUIAvailable = chimeHomePresenter.getCalendarUI().isUIAvailable(calendarType)
            if (isUIAvailable) {
                getParentInterface()?.onMeetingSchedule(null)
            } else {
                showCalendarUISupportDialog(calendarType)
            }

            chimeHomeFragmentViewMvx.enableScheduleMeeting(true)
        }

    }

    override fun onUpcomingMeetingInfoClicked(event: ChimeCalendarEvent) {
        showUpcomingMeetingInfo(event)
    }

    private fun showCalendarUISupportDialog(calendarType: CalendarType) {
        val dialog = CalendarUISupportDialog()
        val bundle = Bundle()
        // The dialog receives the calendar type's string value under the "calendar_type" key.
        bundle.putString("calendar_type", calendarType.value)
        dialog.arguments = bundle
        dialog.show(childFragmentManager, "CalendarUISupportDialog")
    }


    /**
     * Public hook, not a listener override; it forwards the joined state to the view.
     */
    fun onMeetingJoined() {
        chimeHomeFragmentViewMvx.onMeetingJoined()
    }

    private fun onGetMeetingResponse(meetingRoom: ChimeMeetingRoom?, status: StatusInfo) {
        // The share action runs only when the status succeeded and a meeting was returned;
        // otherwise nothing follows this dialog call.
        getParentInterface()?.onShowProgressDialog()
        if (status.success && meetingRoom != null) {
            getParentInterface()?.onShareMeetingClicked(meetingRoom)
        }

    }

    /**
     * Creates a new meeting and opens its setup on success.
     */
    private fun createMeeting() {
        // On success the parent is told first that the meeting was created, then to open its
        // setup, in that order; on failure only the dialog call runs.
        chimeHomePresenter.createMeeting { meetingRoom, status ->
            getParentInterface()?.onShowProgressDialog()
            if (status.success) {
                getParentInterface()?.onMeetingCreated(meetingRoom)
                getParentInterface()?.onMeetingSetup(meetingRoom)
            }
        }
    }

    private fun createAndSetupMeeting() {
        createMeeting()
    }


    private fun extractMeetingId(meetingId: String?): String? {
        // Keeps the text before the first '-'. A value starting with '-' gives an empty string,
        // which the caller rejects as blank; a null segment stays null.
        return meetingId?.split('-')?.get(0)
    }

    private fun showUpcomingMeetingInfo(event: ChimeCalendarEvent) {
        val dialog = UpcomingMeetingInfoFragment()
        val bundle = Bundle()
        // The event travels as a Parcelable under "calendar_event".
        bundle.putParcelable("calendar_event", event)
        dialog.arguments = bundle
        dialog.show(childFragmentManager, "UpcomingEventInfoFragment")
    }

    override fun onShareMeetingInfoClicked(meetingId: Long) {
        getParentInterface()?.onShowProgressDialog(true)
        // The progress dialog is hidden before the result is checked, so a failed lookup leaves no
        // spinner and nothing is shared.
        chimeHomePresenter.getMeeting(meetingId) { meetingRoom, statusInfo ->
            getParentInterface()?.onShowProgressDialog(false)
            if (statusInfo.success && meetingRoom != null) {
                getParentInterface()?.onShareMeetingClicked(meetingRoom)
            }
        }
    }

    override fun getSoftInputMode(): Int {
        // Keeps the window from resizing or panning when the keyboard opens over the meeting ID
        // field.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
}
