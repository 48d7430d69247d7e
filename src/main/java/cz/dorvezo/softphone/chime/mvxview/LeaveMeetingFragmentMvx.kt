/*
 * Leave-meeting view contract: the controller says whether ending for all is offered and how many
 * moderators there are, and the view reports the chosen action.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface LeaveMeetingFragmentMvx : ObservableViewMvx<LeaveMeetingFragmentMvx.Listener> {

    fun updateView(canEndMeetingForAll: Boolean, moderatorsCount: Int)

    interface Listener {
        fun onLeaveMeetingClicked()

        fun onEndMeetingForAllClicked()

        fun onCancelClicked()
    }
}
