package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface LeaveMeetingFragmentMvx : ObservableViewMvx<LeaveMeetingFragmentMvx.Listener> {

    /**
     * @param canEndMeetingForAll whether the user is a moderator who may end the meeting for everybody
     * @param moderatorsCount the number of moderators in the meeting
     */
    fun updateView(canEndMeetingForAll: Boolean, moderatorsCount: Int)

    interface Listener {
        fun onLeaveMeetingClicked()

        fun onEndMeetingForAllClicked()

        fun onCancelClicked()
    }
}
