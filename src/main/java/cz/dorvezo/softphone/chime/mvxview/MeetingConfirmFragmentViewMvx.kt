package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData

/**
 * Second step of the meeting scheduling: the event title and description.
 */
interface MeetingConfirmFragmentViewMvx : ObservableViewMvx<MeetingConfirmFragmentViewMvx.Listener?> {

    interface Listener {
        fun onCancelClicked()

        fun onNextClicked()
    }

    /**
     * @return the title and description entered
     */
    fun getSelectedData(): ChimeScheduleMeetingData

    fun showSelectedData(meetingData: ChimeScheduleMeetingData)
}
