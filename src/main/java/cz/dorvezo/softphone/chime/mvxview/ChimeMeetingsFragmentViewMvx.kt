package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

/**
 * The list of the user's meeting rooms, the personal room first.
 */
interface ChimeMeetingsFragmentViewMvx : BaseMeetingsFragmentViewMvx<ChimeMeetingRoom>,
    ObservableViewMvx<ChimeMeetingsFragmentViewMvx.Listener> {

    interface Listener : BaseMeetingsFragmentViewMvx.Listener {
        fun onMeetingSetupClicked(position: Int)

        fun onMeetingScheduleClicked(position: Int)

        fun onShareMeetingClicked(position: Int)
    }
}
