package cz.dorvezo.softphone.chime.mvxview;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData;

/**
 * Second step of the meeting scheduling: the event title and description.
 */
public interface MeetingConfirmFragmentViewMvx extends ObservableViewMvx<MeetingConfirmFragmentViewMvx.Listener> {

    interface Listener {
        void onCancelClicked();

        void onNextClicked();
    }

    /**
     * @return the title and description entered
     */
    ChimeScheduleMeetingData getSelectedData();

    void showSelectedData(ChimeScheduleMeetingData meetingData);
}
