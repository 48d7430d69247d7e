package cz.dorvezo.softphone.chime.mvxview;

import java.util.List;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent;
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData;

public interface MeetingScheduleActivityViewMvx extends ObservableViewMvx<MeetingScheduleActivityViewMvx.Listener> {

    interface Listener {
        void onCompleteClicked();

        void onShowEventInCalendarClicked();
    }

    void showMeetingSchedule(ChimeScheduleMeetingData meetingData);

    void showMeetingConfirmation(ChimeScheduleMeetingData meetingData);

    void showSuccess();

    void showLoading(boolean loading);

    void showConflicts(List<ChimeCalendarEvent> conflictEvents, List<ChimeCalendarEvent> closeTogetherEvents);
}
