package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.utils.ViewType

interface MeetingActivityViewMvx : ObservableViewMvx<MeetingActivityViewMvx.Listener> {

    interface Listener {
        fun onGroupClicked()

        fun onInfoClicked()

        fun onShareMeetingClicked()

        fun onSwitchCameraClicked()

        fun onSwitchAudioClicked()

        fun onEnableVoiceFocusClicked()

        fun onLockMeetingClicked()

        fun onUnlockMeetingClicked()

        fun onLockScreenSharingClicked()

        fun onUnlockScreenSharingClicked()

        fun onChatClicked()

        fun onMicClicked()

        fun onVideoClicked()

        fun onEndMeetingClicked()

        fun onScreenShareClick()

        fun onRecordMeetingClicked()

        fun onUpdateScreenOrientation(landscape: Boolean)

        fun onAttendeesScrollState(viewType: ViewType, newState: Int)

        fun onAttendeesViewTypeChanged()
    }

    /**
     * Who may be shown large: the current and the previous speaker, the pinned attendee and oneself.
     */
    class ActiveSpeakerData(
        val activeSpeaker: RosterAttendee?,
        val previousSpeaker: RosterAttendee?,
        val pinnedAttendee: RosterAttendee?,
        val selAttendee: RosterAttendee
    ) {
        fun hasActiveSpeaker() = activeSpeaker != null

        fun hasPreviousSpeaker() = previousSpeaker != null

        fun hasPinnedAttendee() = pinnedAttendee != null
    }

    fun getCurrentViewType(): ViewType

    fun updateAudioRouteText(routeText: String)

    fun onVideoStarted(videoStarted: Boolean)

    fun progressDialog(show: Boolean)

    fun updateAttendee(attendee: RosterAttendee)

    fun refreshAttendees(attendees: Collection<RosterAttendee>)

    fun updateAttendeeVideos()

    fun updateActiveSpeakerView(activeSpeakerData: ActiveSpeakerData)

    fun updateRecordingState(enabled: Boolean)

    fun updateRecordingStartedByMe(startedByMe: Boolean, startAnimation: Boolean = false)

    fun updateMicIcon(muted: Boolean)

    fun updateLockMeetingMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean)

    fun updateLockScreenSharingMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean)

    fun shouldHideContextMenu(): Boolean

    fun enableVoiceFocusMenu(enabled: Boolean)
}

/**
 * The layout of the attendees shown, see [MeetingActivityViewMvx.getCurrentViewType].
 */
val MeetingActivityViewMvx.currentViewType: ViewType
    get() = getCurrentViewType()
