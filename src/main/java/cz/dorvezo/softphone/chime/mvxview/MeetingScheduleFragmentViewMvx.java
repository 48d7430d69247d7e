package cz.dorvezo.softphone.chime.mvxview;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom;
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData;

/**
 * First step of the meeting scheduling: the room, the start and the duration.
 */
public interface MeetingScheduleFragmentViewMvx extends ObservableViewMvx<MeetingScheduleFragmentViewMvx.Listener> {

    interface Listener {
        void onSelectRoomsClicked();

        void onNextClicked();

        void onCancelClicked();
    }

    /**
     * @return the room and dates entered, null while one of them is missing
     */
    ChimeScheduleMeetingData getSelectedData();

    void showSelectedData(ChimeScheduleMeetingData data);

    void setRoomSelected(ChimeMeetingRoom room);
}
