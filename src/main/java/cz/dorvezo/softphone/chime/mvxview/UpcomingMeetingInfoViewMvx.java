package cz.dorvezo.softphone.chime.mvxview;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent;

public interface UpcomingMeetingInfoViewMvx extends ObservableViewMvx<UpcomingMeetingInfoViewMvx.Listener> {

    interface Listener {
        void onShareMeetingInfoClicked();

        void onCancelClicked();
    }

    void showEventInfo(ChimeCalendarEvent event);
}
