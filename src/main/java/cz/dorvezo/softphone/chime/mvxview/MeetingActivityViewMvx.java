/*
 * Contract between the meeting screen and its controller. Through Listener the view reports taps
 * on its controls, orientation changes and attendee-list scrolling. The controller pushes into the
 * view the attendees, their videos, the speaker data, the recording and mic state, the audio route
 * text and the state of the lock and voice-focus menus. ActiveSpeakerData bundles the attendees
 * handed to updateActiveSpeakerView in a single call.
 */
package cz.dorvezo.softphone.chime.mvxview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.softphone.chime.data.RosterAttendee;
import cz.dorvezo.softphone.chime.utils.ViewType;

public interface MeetingActivityViewMvx extends ObservableViewMvx<MeetingActivityViewMvx.Listener> {

    interface Listener {
        void onGroupClicked();

        void onInfoClicked();

        void onShareMeetingClicked();

        void onSwitchCameraClicked();

        void onSwitchAudioClicked();

        void onEnableVoiceFocusClicked();

        void onLockMeetingClicked();

        void onUnlockMeetingClicked();

        void onLockScreenSharingClicked();

        void onUnlockScreenSharingClicked();

        void onChatClicked();

        void onMicClicked();

        void onVideoClicked();

        void onEndMeetingClicked();

        void onScreenShareClick();

        void onRecordMeetingClicked();

        void onUpdateScreenOrientation(boolean landscape);

        void onAttendeesScrollState(@NonNull ViewType viewType, int newState);

        void onAttendeesViewTypeChanged();
    }

    /**
     * Who may be shown large: the current and the previous speaker, the pinned attendee and oneself.
     */
    final class ActiveSpeakerData {
        /**
         * These three fields may be null; hasActiveSpeaker, hasPreviousSpeaker and
         * hasPinnedAttendee are plain null checks on them.
         */
        @Nullable
        public final RosterAttendee activeSpeaker;
        @Nullable
        public final RosterAttendee previousSpeaker;
        @Nullable
        public final RosterAttendee pinnedAttendee;
        /**
         * selAttendee is the only field declared non-null.
         */
        @NonNull
        public final RosterAttendee selAttendee;

        /**
         * Stores the four references as given.
         */
        public ActiveSpeakerData(@Nullable RosterAttendee activeSpeaker, @Nullable RosterAttendee previousSpeaker,
                                 @Nullable RosterAttendee pinnedAttendee, @NonNull RosterAttendee selAttendee) {
            this.activeSpeaker = activeSpeaker;
            this.previousSpeaker = previousSpeaker;
            this.pinnedAttendee = pinnedAttendee;
            this.selAttendee = selAttendee;
        }

        public boolean hasActiveSpeaker() {
            return activeSpeaker != null;
        }

        public boolean hasPreviousSpeaker() {
            return previousSpeaker != null;
        }

        public boolean hasPinnedAttendee() {
            return pinnedAttendee != null;
        }
    }

    @NonNull
    ViewType getCurrentViewType();

    void updateAudioRouteText(@NonNull String routeText);

    void onVideoStarted(boolean videoStarted);

    void progressDialog(boolean show);

    void updateAttendee(@NonNull RosterAttendee attendee);

    void refreshAttendees(@NonNull Collection<RosterAttendee> attendees);

    void updateAttendeeVideos();

    void updateActiveSpeakerView(@NonNull ActiveSpeakerData activeSpeakerData);

    void updateRecordingState(boolean enabled);

    void updateRecordingStartedByMe(boolean startedByMe, boolean startAnimation);

    /**
     * Shorthand that updates the started-by-me state without the animation.
     */
    default void updateRecordingStartedByMe(boolean startedByMe) {
        updateRecordingStartedByMe(startedByMe, false);
    }

    void updateMicIcon(boolean muted);

    void updateLockMeetingMenu(boolean moderator, boolean locked, boolean serverResponse);

    void updateLockScreenSharingMenu(boolean moderator, boolean locked, boolean serverResponse);

    boolean shouldHideContextMenu();

    void enableVoiceFocusMenu(boolean enabled);
}
