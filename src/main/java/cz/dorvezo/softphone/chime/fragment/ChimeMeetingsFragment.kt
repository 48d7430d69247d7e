/*
 * Lists the user's meeting rooms. The list state lives in a ChimeMeetingsFragmentPresenter, not in
 * the fragment. The presenter's meetings LiveData drives the view: each list it emits goes to
 * onRefreshed together with the presenter's next-page flag. Paging, swipe refresh and the add,
 * update and delete calls from the owner are all forwarded to the presenter. Setup, schedule and
 * share clicks are turned into a room by list position and handed to the parent interface, if
 * there is one.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentViewMvxImpl

/**
 * The user's meeting rooms: join, set up, schedule or share each of them.
 */
class ChimeMeetingsFragment : BaseMeetingsFragment<ChimeMeetingRoom>(),
    ChimeMeetingsFragmentViewMvx.Listener,
    ChimeMeetingsFragmentPresenter.Listener {

    private val meetingsPresenter = ChimeMeetingsFragmentPresenter()
    private lateinit var viewMvx: ChimeMeetingsFragmentViewMvx

    /**
     * Registered once per fragment instance rather than per view, so recreating the view adds no
     * duplicate listener.
     */
    init {
        meetingsPresenter.registerListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is built with the presenter's current next-page flag, so a recreated view
        // starts from the presenter's state.
        viewMvx = ChimeMeetingsFragmentViewMvxImpl(inflater, container, meetingsPresenter.isNextPageAvailable)
        setBaseView(viewMvx)
        viewMvx.registerListener(this)
        return viewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the observer goes away with the view and never updates a
        // destroyed layout.
        meetingsPresenter.meetings.observe(viewLifecycleOwner) { meetings ->
            onRefreshed(meetings, meetingsPresenter.isNextPageAvailable)
        }
        meetingsPresenter.loadMeetings()
    }

    /**
     * Before the presenter has emitted anything, this is an empty list.
     */
    override fun getItems(): List<ChimeMeetingRoom> = meetingsPresenter.meetings.value ?: emptyList()

    override fun getErrorRes(): Int = R.string.chime_meeting_cant_fetch_meetings

    override fun loadNextPage() {
        meetingsPresenter.loadNextPage()
    }

    override fun onSwipeRefresh() {
        meetingsPresenter.refreshMeetings()
    }

    override fun onMeetingSetupClicked(position: Int) {
        // The position is resolved by the presenter, so it must index the list the presenter
        // currently holds.
        getParentInterface()?.onMeetingSetup(meetingsPresenter.getRoomAtPosition(position))
    }

    override fun onMeetingScheduleClicked(position: Int) {
        getParentInterface()?.onMeetingSchedule(meetingsPresenter.getRoomAtPosition(position))
    }

    override fun onShareMeetingClicked(position: Int) {
        getParentInterface()?.onShareMeetingClicked(meetingsPresenter.getRoomAtPosition(position))
    }

    override fun onError(errorMessage: String?) {
        // A null error message is passed on as an empty string.
        handleFailure(errorMessage ?: "")
    }

    /**
     * Lets the owner feed in changes made elsewhere; they reach the list through the presenter.
     */
    fun addMeeting(meetingRoom: ChimeMeetingRoom) {
        meetingsPresenter.addMeeting(meetingRoom)
    }

    fun updateMeeting(meetingRoom: ChimeMeetingRoom) {
        meetingsPresenter.updateMeeting(meetingRoom)
    }

    fun deleteMeeting(meetingId: Long) {
        meetingsPresenter.deleteMeeting(meetingId)
    }
}
