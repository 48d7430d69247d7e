package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData

/**
 * First step of the meeting scheduling: the room, the start and the duration.
 */
interface MeetingScheduleFragmentViewMvx : ObservableViewMvx<MeetingScheduleFragmentViewMvx.Listener> {

    interface Listener {
        fun onSelectRoomsClicked()

        fun onNextClicked()

        fun onCancelClicked()
    }

    /**
     * @return the room and dates entered, null while one of them is missing
     */
    fun getSelectedData(): ChimeScheduleMeetingData?

    fun showSelectedData(data: ChimeScheduleMeetingData)

    fun setRoomSelected(room: ChimeMeetingRoom)
}
