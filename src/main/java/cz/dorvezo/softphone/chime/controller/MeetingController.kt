/*
 * Runs one meeting at a time through the Chime SDK audio-video facade and turns its callbacks into
 * LiveData for the meeting screens. initSession builds the model and session, registers this
 * object and its helpers as observers, starts audio and remote video, and sets isInMeeting last;
 * closeSession removes those registrations again. Most entry points return early unless
 * isInMeeting is true. Roster and tile changes are written into meetingModel and published as
 * AttendeesUpdateInfo values. Moderator commands arriving as data messages are obeyed only when
 * the sender's roster role is moderator or owner.
 */
package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.DefaultActiveSpeakerPolicy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture.DefaultCameraCaptureSource
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionURLs
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.MessageStatus
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.data.VideoStreamView
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.DataMessageHandler
import cz.dorvezo.softphone.chime.interfaces.ContextMenuListener
import cz.dorvezo.softphone.chime.model.MeetingModel
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.getMessageId
import cz.dorvezo.softphone.chime.utils.getModeratorsFromJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The running meeting (one at a time): its Chime SDK session, the roster, the videos, the audio route, the chat
 * and the moderators' commands; the meeting screens observe its live data.
 */
class MeetingController private constructor() : MeetingViewBinder, AudioRouteController, AudioVideoObserver,
    RealtimeObserver, VideoTileObserver, DeviceChangeObserver, DataMessageHandler.ControlListener {

    /**
     * Callbacks to the meeting screen. Only the listener passed to the latest initSession or
     * resumeSession receives them, and closeSession clears it, so events after a session closes
     * reach nobody.
     */
    interface Listener : ContextMenuListener {
        /**
         * Raised only when a moderator's request actually muted the local microphone; never raised
         * if it was already muted.
         */
        fun onMicMutedByModerator()

        /**
         * Raised after local video was stopped on a moderator's request; not raised when video was
         * already off.
         */
        fun onCameraDisabledByModerator()

        /**
         * Raised by applyModerators when the recomputed own role is non-null and differs from the
         * role held before, after the room's myRole has been updated if a room is present.
         */
        fun onSelfRoleChanged(role: UserRole)

        /** A moderator ended the meeting or removed this attendee from it. */
        fun onEndMeetingRequestReceived(name: String?, role: String?, terminatedByModerator: Boolean, messageResId: Int)

        /**
         * Raised both on the first start and on every reconnect; the reconnect flag is not passed
         * on.
         */
        fun onAudioSessionStarted()

        /** The audio session ended without this attendee leaving. */
        fun onAudioSessionStopped()

        /** The session could not be started. */
        fun onError()

        /**
         * The role given is the own role taken from the room before the lock change was stored.
         */
        fun onMeetingLocked(role: UserRole, locked: Boolean)

        /**
         * As for onMeetingLocked, the role comes from the room before the new lock state was
         * stored.
         */
        fun onScreenSharingSessionLocked(role: UserRole, locked: Boolean)
    }

    companion object {
        private val LOG = Log(MeetingController::class.java)
        /**
         * The one instance. Its state is reused from meeting to meeting, which is why initSession
         * resets every per-meeting value before starting a new session.
         */
        private val INSTANCE = MeetingController()

        /**
         * Java callers reach the singleton through this.
         */
        @JvmStatic
        fun getInstance(): MeetingController = INSTANCE
    }

    /**
     * Coroutines on this scope resume on the main thread, so they may set LiveData values
     * directly. SupervisorJob keeps one failed child from cancelling the others. The scope is not
     * cancelled when a meeting ends, so launched work checks meetingId or the model identity
     * before applying its result.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private var listener: Listener? = null
    /**
     * Replaced in each initSession; its audioFocusData is the only source feeding audioFocus.
     */
    private var activeSpeakerHandler: ActiveSpeakerHandler? = null
    /**
     * Insertion-ordered UI observers; a duplicate add is ignored. onAudioDeviceChanged forwards
     * each device list to them after picking a route.
     */
    private val deviceChangeObservers = LinkedHashSet<DeviceChangeObserver>()
    /**
     * Set by endMeeting before stopping audio, so that onAudioSessionStopped ignores the stop
     * caused by leaving instead of treating it as an unexpected end.
     */
    private var leaving = false
    /**
     * True once this client's own start-recording request succeeded; setRecordingStatus uses it to
     * mark the recording as the user's own, and it is cleared when recording stops.
     */
    private var recordingStartedByMe = false

    /**
     * Assigned only in initSession once session creation succeeded. Members that may run earlier
     * check isInitialized; the others assume a session was started.
     */
    lateinit var meetingModel: MeetingModel
        private set
    /**
     * Created anew for each session; it reports control messages to this controller and chat
     * messages to chimeChatStorage.
     */
    lateinit var dataMessageHandler: DataMessageHandler
        private set
    /**
     * One storage per meeting, cleared in closeSession.
     */
    lateinit var chimeChatStorage: ChimeChatStorage
        private set
    val meetingSFX = MeetingSFX()

    /** The id of the meeting room. */
    var meetingId: Long = 0L
        private set

    /**
     * The gate checked by most controls and SDK callbacks; true only between a successful
     * initSession and closeSession.
     */
    private val mutableIsInMeeting = MutableLiveData(false)
    val isInMeeting: LiveData<Boolean> get() = mutableIsInMeeting
    private val mutableIsMicMuted = MutableLiveData(false)
    val isMicMuted: LiveData<Boolean> get() = mutableIsMicMuted
    private val mutableIsVideoOn = MutableLiveData(false)
    val isVideoOn: LiveData<Boolean> get() = mutableIsVideoOn
    private val mutableIsVoiceFocusEnabled = MutableLiveData(false)
    val isVoiceFocusEnabled: LiveData<Boolean> get() = mutableIsVoiceFocusEnabled
    private val mutableChangedAttendees = MutableLiveData<AttendeesUpdateInfo>()
    val changedAttendees: LiveData<AttendeesUpdateInfo> get() = mutableChangedAttendees
    private val mutableChangedVideoTiles = MutableLiveData<AttendeesUpdateInfo>()
    val changedVideoTiles: LiveData<AttendeesUpdateInfo> get() = mutableChangedVideoTiles
    /**
     * A MediatorLiveData so the active-speaker source can be swapped per session; starts with both
     * fields null.
     */
    private val mutableAudioFocus = MediatorLiveData<AudioFocusInfo>().apply { value = AudioFocusInfo(null, null) }
    val audioFocus: LiveData<AudioFocusInfo> get() = mutableAudioFocus
    /**
     * Starts as not recording with empty text, and is reset to that in each initSession.
     */
    private val mutableRecordingStatus = MutableLiveData(RecordingInfo(RecordingStatus.notRecording, ""))
    val recordingStatus: LiveData<RecordingInfo> get() = mutableRecordingStatus
    /**
     * Null until a route is chosen, in which case activeAudioRouteIndex is -1.
     */
    private val mutableMediaDeviceType = MutableLiveData<MediaDeviceType>()
    override val mediaDeviceType: LiveData<MediaDeviceType> get() = mutableMediaDeviceType
    /**
     * Null outside a meeting; replaced by copies whenever moderators or lock states change.
     */
    private val mutableMeetingRoom = MutableLiveData<ChimeMeetingRoom?>()
    val meetingRoom: LiveData<ChimeMeetingRoom?> get() = mutableMeetingRoom

    /**
     * Reading this before the first initSession throws UninitializedPropertyAccessException, since
     * meetingModel is lateinit.
     */
    private val audioVideo: AudioVideoFacade
        get() = meetingModel.getAudioVideo()

    /**
     * A null value counts as not in a meeting.
     */
    private val inMeeting: Boolean
        get() = mutableIsInMeeting.value == true

    //<editor-fold desc="Roster">
    val currentRosterMap: Map<String, RosterAttendee>
        get() = if (::meetingModel.isInitialized) meetingModel.currentRoster else emptyMap()

    /** The attendees, oneself first, then by name. */
    val currentRosterList: List<RosterAttendee>
        get() = currentRosterMap.values.sortedWith(compareBy({ !it.isSelf }, { it.attendeeName.lowercase() }))

    /**
     * The same sorted list as currentRosterList, typed as a collection.
     */
    val participantList: Collection<RosterAttendee>
        get() = currentRosterList

    /**
     * Null when the roster is empty or no session was ever started.
     */
    val selfAttendee: RosterAttendee?
        get() = currentRosterMap.values.firstOrNull { it.isSelf }

    /**
     * Owners count as moderators here; RECORDER and NONE roles fall into notModerators.
     */
    val moderators: List<RosterAttendee>
        get() = currentRosterMap.values.filter { it.role == UserRole.MODERATOR || it.role == UserRole.OWNER }

    val notModerators: List<RosterAttendee>
        get() = currentRosterMap.values.filter { it.role != UserRole.MODERATOR && it.role != UserRole.OWNER }

    /**
     * Empty before the first session; after closeSession the old model's tiles have been cleared.
     */
    val videoTilesStates: Collection<VideoCollectionTile>
        get() = if (::meetingModel.isInitialized) meetingModel.videoTileStates else emptySet()

    /**
     * Keyed by attendee id, not by account user id.
     */
    fun getAttendeeById(attendeeId: String): RosterAttendee? = currentRosterMap[attendeeId]

    /** @return the name of the attendee with the account id */
    fun getAttendeeName(userId: String): String? =
        currentRosterMap.values.firstOrNull { it.userId == userId }?.attendeeName?.takeIf { it.isNotEmpty() }

    /**
     * With no self attendee the role is null and the result is false.
     */
    fun isCurrentUserOwnerOrModerator(): Boolean =
        selfAttendee?.role.let { it == UserRole.OWNER || it == UserRole.MODERATOR }

    /**
     * LiveData keeps only the newest value, so an observer that is inactive while several updates
     * are set sees only the last one.
     */
    fun triggerChangedAttendees(attendeesUpdateInfo: AttendeesUpdateInfo) {
        mutableChangedAttendees.value = attendeesUpdateInfo
    }

    private fun triggerChangedVideoTiles(update: AttendeesUpdateInfo) {
        mutableChangedVideoTiles.value = update
    }

    /**
     * Applies update to each listed attendee present in the roster, writes back only results not
     * equal to the old value, and publishes one ATTENDEE update naming them. Unknown ids are
     * skipped. Example: for ids [a, b] where b is not in the roster and a's update returns an
     * equal copy, the empty set is returned and nothing is published.
     */
    private fun updateAttendees(ids: Collection<String>, update: (RosterAttendee) -> RosterAttendee): Set<String> {
        val changed = mutableSetOf<String>()
        ids.forEach { id ->
            val attendee = meetingModel.currentRoster[id] ?: return@forEach
            val updated = update(attendee)
            if (updated != attendee) {
                meetingModel.currentRoster[id] = updated
                changed += id
            }
        }
        if (changed.isNotEmpty()) {
            triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply { this.changed = changed })
        }
        return changed
    }

    /**
     * Re-derives every role from the room's moderator list; does nothing when there is no room.
     */
    fun checkIfModeratorJoined() {
        val room = mutableMeetingRoom.value ?: return
        applyModerators(room.moderators.map { it.id }.toSet())
    }

    /**
     * OWNER and RECORDER roles are kept; every other attendee becomes MODERATOR if its user id is
     * in moderatorIds, else NONE. Example: ids {u1}; an attendee of user u1 with role NONE becomes
     * MODERATOR, one of user u2 with role MODERATOR becomes NONE.
     */
    private fun applyModerators(moderatorIds: Set<String>) {
        // Captured before the update so a change of the own role can be detected afterwards.
        val selfRole = selfAttendee?.role
        // The keys are copied into a list because updateAttendees writes into the same roster map.
        updateAttendees(meetingModel.currentRoster.keys.toList()) {
            when (it.role) {
                UserRole.OWNER, UserRole.RECORDER -> it
                else -> it.copy(role = if (it.userId in moderatorIds) UserRole.MODERATOR else UserRole.NONE)
            }
        }
        val newSelfRole = selfAttendee?.role
        // A null new role, when there is no self attendee, raises nothing.
        if (newSelfRole != null && newSelfRole != selfRole) {
            mutableMeetingRoom.value?.let { mutableMeetingRoom.value = it.copy(myRole = newSelfRole) }
            listener?.onSelfRoleChanged(newSelfRole)
        }
    }

    /** Switches the attendee between a moderator and an attendee without a role. */
    fun toggleModeratorRole(attendeeId: String) {
        // Changes only the local roster; OWNER and RECORDER are left as they are. A later
        // applyModerators recomputes roles from the room's list and overrides this.
        updateAttendees(listOf(attendeeId)) {
            when (it.role) {
                UserRole.MODERATOR -> it.copy(role = UserRole.NONE)
                UserRole.NONE -> it.copy(role = UserRole.MODERATOR)
                else -> it
            }
        }
    }

    /**
     * Keeps at most one attendee pinned: with pin true only attendeeId ends up pinned and any
     * other is unpinned; with pin false all are unpinned. Each attendee whose flag changed is
     * reported, so moving the pin from a to b reports {a, b}.
     */
    fun pinAttendee(attendeeId: String, pin: Boolean) {
        val pinned = mutableSetOf<String>()
        // A snapshot list, because the loop writes into the roster map.
        meetingModel.currentRoster.values.toList().forEach {
            val shouldPin = pin && it.attendeeId == attendeeId
            if (it.isPinned != shouldPin) {
                meetingModel.currentRoster[it.attendeeId] = it.copy(isPinned = shouldPin)
                pinned += it.attendeeId
            }
        }
        if (pinned.isNotEmpty()) {
            triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply { this.pinned = pinned })
        }
    }

    /** Fetches the names of the attendees who joined after this one. */
    fun refreshAttendeesInfo() {
        // Attendees whose name is still empty; with none, no request is made.
        val unnamed = meetingModel.currentRoster.values.filter { it.attendeeName.isEmpty() }.map { it.attendeeId }
        if (unnamed.isEmpty()) return
        // Captured so a result arriving after another session replaced meetingModel is dropped.
        val model = meetingModel
        mainScope.launch {
            val result = meetingHandler.getAttendeesSuspend(model.getSessionId(), unnamed)
            // A failed request changes nothing.
            if (!result.info.success || model !== meetingModel) return@launch
            result.data.forEach { attendee ->
                updateAttendees(listOf(RosterAttendee.getAttendeeId(attendee.attendeeId))) {
                    it.copy(attendeeName = attendee.displayName)
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Session">
    fun initSession(setUp: MeetingSessionSetUp, listener: Listener) {
        // Stored before anything can fail, so the listener is kept even when creation fails and
        // onError is raised.
        this.listener = listener
        val joinInfo = setUp.joinInfo
        // The SDK configuration is built from the join info: meeting ids, attendee credentials and
        // the service URLs.
        val configuration = MeetingSessionConfiguration(
            joinInfo.meetingId,
            joinInfo.externalMeetingId,
            MeetingSessionCredentials(joinInfo.attendeeId, joinInfo.externalUserId, joinInfo.joinToken),
            MeetingSessionURLs(
                joinInfo.audioFallbackUrl,
                joinInfo.audioHostUrl,
                joinInfo.turnControlUrl,
                joinInfo.signalingUrl,
                joinInfo.eventIngestionUrl
            )
        )
        // The model is assigned only after all steps succeed, so a half-built model never replaces
        // the previous one. On a RuntimeException the error is logged, onError is raised and none
        // of the state below is touched.
        try {
            val model = MeetingModel(setUp)
            model.setMeetingSession(DefaultMeetingSession(configuration, AndroidUtil.getContext()))
            model.selfAttendeeId = RosterAttendee.getAttendeeId(joinInfo.attendeeId)
            model.cameraCaptureSource = DefaultCameraCaptureSource(AndroidUtil.getContext())
            meetingModel = model
        } catch (e: RuntimeException) {
            LOG.error(e)
            listener.onError()
            return
        }
        // Resets per-meeting values left over on the singleton from a previous meeting.
        meetingId = setUp.meetingRoom.id
        leaving = false
        recordingStartedByMe = false
        mutableMeetingRoom.value = setUp.meetingRoom
        mutableIsMicMuted.value = false
        mutableIsVideoOn.value = false
        mutableIsVoiceFocusEnabled.value = false
        mutableMediaDeviceType.value = null
        mutableRecordingStatus.value = RecordingInfo(RecordingStatus.notRecording, "")

        // The handler gets the own user id, resolves an attendee id to a user id through the
        // roster, and sends through the realtime data channel on the meeting topic.
        chimeChatStorage = ChimeChatStorage(meetingId)
        dataMessageHandler = DataMessageHandler(
            setUp.userId,
            { attendeeId -> currentRosterMap[attendeeId]?.userId },
            { message -> audioVideo.realtimeSendDataMessage(meetingModel.meetingTopic, message) },
            this
        ).also { it.listener = chimeChatStorage }

        // The previous handler's LiveData is detached first; otherwise the mediator would keep
        // forwarding audio focus from the old session too.
        activeSpeakerHandler?.let { mutableAudioFocus.removeSource(it.audioFocusData) }
        // The handler shares the new model's roster map.
        val speakerHandler = ActiveSpeakerHandler(mainScope, meetingModel.currentRoster)
        activeSpeakerHandler = speakerHandler
        mutableAudioFocus.addSource(speakerHandler.audioFocusData) { mutableAudioFocus.value = it }

        // All observers are registered before start, and closeSession removes each of them.
        audioVideo.addAudioVideoObserver(this)
        audioVideo.addRealtimeObserver(this)
        audioVideo.addVideoTileObserver(this)
        audioVideo.addDeviceChangeObserver(this)
        audioVideo.addRealtimeDataMessageObserver(meetingModel.meetingTopic, dataMessageHandler)
        audioVideo.addActiveSpeakerObserver(DefaultActiveSpeakerPolicy(), speakerHandler)
        audioVideo.start()
        audioVideo.startRemoteVideo()
        // Set last; the guards in the controls and callbacks check this flag.
        mutableIsInMeeting.value = true
    }

    /** The meeting screen is shown (again). */
    fun resumeSession(listener: Listener) {
        // The listener is replaced even when no meeting is running.
        this.listener = listener
        if (inMeeting) {
            audioVideo.startRemoteVideo()
        }
    }

    /** The meeting screen is hidden: the remote videos are not received meanwhile. */
    fun pauseSession() {
        // Views are unbound first, then remote video stops; resumeSession starts it again.
        if (inMeeting) {
            removeAllViews()
            audioVideo.stopRemoteVideo()
        }
    }

    /** Leaves the meeting. */
    fun endMeeting() {
        // leaving is set before audio stops so onAudioSessionStopped returns early and
        // closeSession runs only once, here.
        if (!inMeeting) return
        leaving = true
        audioVideo.stopLocalVideo()
        audioVideo.stop()
        closeSession()
    }

    /**
     * Shared teardown of endMeeting and of an audio session that stopped without leaving.
     * meetingModel stays assigned, so members checking isInitialized still read the old model's
     * roster.
     */
    private fun closeSession() {
        removeAllViews()
        audioVideo.removeAudioVideoObserver(this)
        audioVideo.removeRealtimeObserver(this)
        audioVideo.removeVideoTileObserver(this)
        audioVideo.removeDeviceChangeObserver(this)
        audioVideo.removeRealtimeDataMessageObserverFromTopic(meetingModel.meetingTopic)
        activeSpeakerHandler?.let { audioVideo.removeActiveSpeakerObserver(it) }
        chimeChatStorage.clearStorage()
        meetingModel.videoTileStates.clear()
        mutableIsInMeeting.value = false
        mutableMeetingRoom.value = null
        listener = null
    }

    /**
     * Stores the room, then reapplies moderator roles from its list.
     */
    fun updateMeetingRoom(room: ChimeMeetingRoom) {
        mutableMeetingRoom.value = room
        checkIfModeratorJoined()
    }
    //</editor-fold>

    //<editor-fold desc="Controls">
    fun toggleMute() {
        if (!inMeeting) return
        val muted = mutableIsMicMuted.value == true
        // The stored mute flag flips only when the SDK reports the change succeeded.
        val done = if (muted) audioVideo.realtimeLocalUnmute() else audioVideo.realtimeLocalMute()
        if (done) mutableIsMicMuted.value = !muted
    }

    /**
     * The flag flips without a result from the SDK; the local tile callbacks set it again when a
     * tile is added or removed.
     */
    fun toggleVideo() {
        if (!inMeeting) return
        if (mutableIsVideoOn.value == true) {
            audioVideo.stopLocalVideo()
            mutableIsVideoOn.value = false
        } else {
            audioVideo.startLocalVideo(meetingModel.cameraCaptureSource)
            mutableIsVideoOn.value = true
        }
    }

    fun switchCamera() {
        if (inMeeting) meetingModel.cameraCaptureSource.switchCamera()
    }

    fun toggleVoiceFocus() {
        if (!inMeeting) return
        // The current state is read from the SDK, not the LiveData, and the flag is stored only if
        // setting it succeeded.
        val enable = !audioVideo.realtimeIsVoiceFocusEnabled()
        if (audioVideo.realtimeSetVoiceFocusEnabled(enable)) {
            mutableIsVoiceFocusEnabled.value = enable
        }
    }

    /**
     * The message is shown at once with SENDING status, then saved on the backend. On success the
     * storage updates it with the backend id and the sent copy goes to the others only while still
     * in a meeting; on failure it is marked failed. With no self attendee nothing happens.
     */
    fun sendChatMessage(message: String) {
        val self = selfAttendee ?: return
        val localMessage = ChimeChatMessage(
            getMessageId(),
            self.userId,
            self.attendeeName,
            message,
            Timestamp.fromDate(Date()),
            MessageStatus.SENDING.value
        )
        // Captured so the backend callback updates this meeting's storage even if a later session
        // replaced the field.
        val storage = chimeChatStorage
        storage.addMessage(localMessage)
        meetingHandler.saveMessageOnBackend(meetingId, message) { messageId, info ->
            if (info.success) {
                storage.updateMessage(messageId, localMessage.id) { sent ->
                    if (inMeeting) dataMessageHandler.sendChatMessage(sent)
                }
            } else {
                storage.updateMessageFailed(localMessage.id)
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Recording">
    fun toggleRecording() {
        // Stopping is allowed only to whoever started the recording or to an owner or moderator.
        // Starting shows the Starting state at once, before the backend answers.
        if (!inMeeting) return
        val current = mutableRecordingStatus.value ?: return
        // Captured so answers for a meeting that was left meanwhile are dropped.
        val roomId = meetingId
        if (current.isRecordingActive) {
            if (!current.isCurrentUser && !isCurrentUserOwnerOrModerator()) return
            mainScope.launch {
                val info = meetingHandler.stopRecordingSuspend(roomId)
                if (info.success && roomId == meetingId) {
                    recordingStartedByMe = false
                    mutableRecordingStatus.value = RecordingInfo(RecordingStatus.notRecording, "")
                }
            }
        } else {
            mutableRecordingStatus.value = RecordingInfo(RecordingStatus.Starting, "", true)
            mainScope.launch {
                val result = meetingHandler.startRecordingSuspend(roomId)
                // A failed start returns to not recording.
                if (roomId != meetingId) return@launch
                if (result.info.success) {
                    recordingStartedByMe = true
                    setRecordingStatus(result.data)
                } else {
                    mutableRecordingStatus.value = RecordingInfo(RecordingStatus.notRecording, "")
                }
            }
        }
    }

    /** Asks the backend for the recording state of the meeting. */
    fun updateRecordingStatus() {
        // The flow is collected to its end, keeping the last successful result; no successful
        // result counts as not recording. The result is dropped if the meeting changed or was
        // left.
        val roomId = meetingId
        mainScope.launch {
            var status: RecordingInfo? = null
            meetingHandler.observeRecordingStatus(roomId, 0L, 1).collect { result ->
                if (result.info.success) status = result.data
            }
            if (roomId != meetingId || !inMeeting) return@launch
            val previous = mutableRecordingStatus.value
            val recording = status ?: RecordingInfo(RecordingStatus.notRecording, "")
            // A not-recording answer while this client's start request is pending is ignored, so
            // Starting is not cleared before the start request answers.
            if (recording.status == RecordingStatus.notRecording && previous?.status == RecordingStatus.Starting) return@launch
            // A sound plays only on the change to Running: RECORDING_STARTED if this client was
            // starting, else RECORDING_IN_PROGRESS, for example on joining a meeting already being
            // recorded.
            if (previous?.status != RecordingStatus.Running && recording.status == RecordingStatus.Running) {
                meetingSFX.play(if (previous?.status == RecordingStatus.Starting) MeetingSFX.RECORDING_STARTED
                else MeetingSFX.RECORDING_IN_PROGRESS)
            }
            if (recording.status == RecordingStatus.notRecording) recordingStartedByMe = false
            setRecordingStatus(recording)
        }
    }

    /**
     * isCurrentUser is true only for an active recording started by this client or created by the
     * own user id according to the room; an empty creator never matches.
     */
    private fun setRecordingStatus(recording: RecordingInfo) {
        val room = mutableMeetingRoom.value
        val mine = recordingStartedByMe ||
                (room != null && room.recordingCreatedBy.isNotEmpty() && room.recordingCreatedBy == meetingModel.initialSetUp.userId)
        mutableRecordingStatus.value = recording.copy(isCurrentUser = recording.isRecordingActive && mine)
    }
    //</editor-fold>

    //<editor-fold desc="Audio routes">
    override val audioRoutes: List<MediaDeviceType>
        get() = if (::meetingModel.isInitialized) meetingModel.currentMediaDevices.map { it.type } else emptyList()

    /**
     * -1 when no route was chosen or the chosen type is no longer listed.
     */
    override val activeAudioRouteIndex: Int
        get() = audioRoutes.indexOf(mutableMediaDeviceType.value)

    /** The route [switchAudio] switches to. */
    val inactiveAudioRoute: MediaDeviceType?
        get() {
            // Example: routes [A, B, C] with active index 2 give (2 + 1) % 3 = 0, so A; with no
            // active route (-1) the first route is returned. Fewer than two routes give null.
            val routes = audioRoutes
            if (routes.size < 2) return null
            return routes[(activeAudioRouteIndex + 1) % routes.size]
        }

    /** Switches to the next route. */
    fun switchAudio() {
        val routes = audioRoutes
        // Same stepping as inactiveAudioRoute, so the shown route and the switch agree.
        if (routes.size < 2) return
        switchAudio((activeAudioRouteIndex + 1) % routes.size)
    }

    /**
     * Out-of-range indexes and calls outside a meeting do nothing.
     */
    fun switchAudio(index: Int) {
        if (!inMeeting) return
        meetingModel.currentMediaDevices.getOrNull(index)?.let { chooseAudioDevice(it) }
    }

    /**
     * The LiveData is updated without a result from the SDK.
     */
    private fun chooseAudioDevice(device: MediaDevice) {
        audioVideo.chooseAudioDevice(device)
        mutableMediaDeviceType.value = device.type
    }

    override fun addDeviceChangeObserver(observer: DeviceChangeObserver) {
        deviceChangeObservers.add(observer)
    }

    override fun removeDeviceChangeObserver(observer: DeviceChangeObserver) {
        deviceChangeObservers.remove(observer)
    }

    /**
     * Stores the list, then switches to its first device when no route is set, when the active
     * type is gone, or when the first device has a lower order than the active one. Example:
     * active type with order 3, a headset listed first with order 1, so it is chosen. Routes are
     * matched by type, not by device.
     */
    override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
        meetingModel.currentMediaDevices = freshAudioDeviceList
        val active = mutableMediaDeviceType.value
        val preferred = freshAudioDeviceList.firstOrNull()
        // a newly connected headset or bluetooth device takes over, a disconnected one gives way
        if (preferred != null && (active == null || freshAudioDeviceList.none { it.type == active } ||
                    preferred.order < (freshAudioDeviceList.first { it.type == active }.order))) {
            chooseAudioDevice(preferred)
        }
        // A copy, so an observer may remove itself during the callback.
        deviceChangeObservers.toList().forEach { it.onAudioDeviceChanged(freshAudioDeviceList) }
    }
    //</editor-fold>

    //<editor-fold desc="MeetingViewBinder">
    private fun tiles(priority: MeetingViewBinder.VideoPriority): List<VideoCollectionTile> =
        videoTilesStates.filter {
            // DEFAULT keeps all tiles, ATTENDEE only camera tiles, CONTENT only shared-content
            // tiles.
            when (priority) {
                MeetingViewBinder.VideoPriority.DEFAULT -> true
                MeetingViewBinder.VideoPriority.ATTENDEE -> !it.isContent
                MeetingViewBinder.VideoPriority.CONTENT -> it.isContent
            }
        }

    /**
     * Among an attendee's matching tiles a content tile wins over a camera tile; on a tie the
     * first is returned, as maxByOrNull keeps the first maximum.
     */
    private fun findVideo(attendeeId: String, priority: MeetingViewBinder.VideoPriority, active: Boolean) =
        tiles(priority).filter { it.attendeeId == attendeeId && it.isActive == active }
            .maxByOrNull { if (it.isContent) 1 else 0 }

    override fun findActiveVideo(attendeeId: String, priority: MeetingViewBinder.VideoPriority): VideoCollectionTile? =
        findVideo(attendeeId, priority, true)

    override fun findPausedVideo(attendeeId: String, priority: MeetingViewBinder.VideoPriority): VideoCollectionTile? =
        findVideo(attendeeId, priority, false)

    override fun getActiveVideoCount(priority: MeetingViewBinder.VideoPriority): Int =
        tiles(priority).count { it.isActive }

    override fun getVideoTiles(priority: MeetingViewBinder.VideoPriority): Collection<VideoCollectionTile> =
        tiles(priority)

    /**
     * Skipped if the view already shows this tile; otherwise the view is unbound from any other
     * tile first, so one view renders one tile.
     */
    override fun bindView(view: VideoStreamView, tile: VideoCollectionTile) {
        if (!inMeeting || tile.videoRenderView === view) return
        unbindView(view)
        audioVideo.bindVideoView(view, tile.videoTileState.tileId)
        tile.videoRenderView = view
    }

    /**
     * Every tile bound to the view is unbound and forgets it.
     */
    override fun unbindView(view: VideoStreamView) {
        videoTilesStates.filter { it.videoRenderView === view }.forEach {
            audioVideo.unbindVideoView(it.videoTileState.tileId)
            it.videoRenderView = null
        }
    }

    /**
     * Used before hiding the screen and in closeSession, so no tile keeps a view.
     */
    override fun removeAllViews() {
        videoTilesStates.filter { it.videoRenderView != null }.forEach {
            audioVideo.unbindVideoView(it.videoTileState.tileId)
            it.videoRenderView = null
        }
    }
    //</editor-fold>

    //<editor-fold desc="AudioVideoObserver">
    override fun onAudioSessionStartedConnecting(reconnecting: Boolean) {
    }

    /**
     * Only the first start joins muted if asked, picks the initial route from the SDK's device
     * list, and fetches the recording state; a reconnect skips all three.
     */
    override fun onAudioSessionStarted(reconnecting: Boolean) {
        if (!reconnecting) {
            if (meetingModel.initialSetUp.joinAsMuted && audioVideo.realtimeLocalMute()) {
                mutableIsMicMuted.value = true
            }
            onAudioDeviceChanged(audioVideo.listAudioDevices())
            updateRecordingStatus()
        }
        listener?.onAudioSessionStarted()
    }

    override fun onAudioSessionDropped() {
        LOG.warning("Audio session dropped, reconnecting")
    }

    /**
     * Ignored when leaving, as endMeeting tears down itself, or when already closed. Otherwise the
     * listener is captured before closeSession clears it and then told.
     */
    override fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus) {
        if (leaving || !inMeeting) return
        LOG.info("Audio session stopped: %s", sessionStatus.statusCode)
        val meetingListener = listener
        closeSession()
        meetingListener?.onAudioSessionStopped()
    }

    override fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus) {
    }

    override fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus) {
    }
    //</editor-fold>

    //<editor-fold desc="RealtimeObserver">
    override fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>) {
        // The handling runs on the main scope in MeetingControllerOnAttendeesJoinedClosure.
        mainScope.launch(block = MeetingControllerOnAttendeesJoinedClosure(attendeeInfo, this))
    }

    override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
        removeAttendees(attendeeInfo)
    }

    override fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>) {
        removeAttendees(attendeeInfo)
    }

    /**
     * A recorder attendee leaving triggers a recording refresh. Content-share ids and the own id
     * are never removed, and only ids actually found in the roster are reported.
     */
    private fun removeAttendees(attendeeInfo: Array<AttendeeInfo>) {
        if (!inMeeting) return
        if (attendeeInfo.any { UserRole.from(it.externalUserId) == UserRole.RECORDER }) {
            updateRecordingStatus()
        }
        // the end of a content share is not the sharer leaving
        val removed = attendeeInfo.filter { !it.attendeeId.endsWith(VideoTileState.CONTENT_SUFFIX) }
            .map { it.attendeeId }
            .filter { it != meetingModel.selfAttendeeId && meetingModel.currentRoster.remove(it) != null }
            .toSet()
        if (removed.isNotEmpty()) {
            triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply { this.removed = removed })
        }
    }

    override fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>) {
        setMuted(attendeeInfo, true)
    }

    override fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>) {
        setMuted(attendeeInfo, false)
    }

    /**
     * The own mute flag follows the SDK's report; content-share ids are skipped.
     */
    private fun setMuted(attendeeInfo: Array<AttendeeInfo>, muted: Boolean) {
        if (!inMeeting) return
        val ids = attendeeInfo.filter { !it.attendeeId.endsWith(VideoTileState.CONTENT_SUFFIX) }.map { it.attendeeId }
        if (meetingModel.selfAttendeeId in ids) mutableIsMicMuted.value = muted
        updateAttendees(ids) { it.copy(isMuted = muted) }
    }

    override fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>) {
        if (!inMeeting) return
        // Each signal entry is applied separately and may publish its own change.
        signalUpdates.forEach { update ->
            updateAttendees(listOf(RosterAttendee.getAttendeeId(update.attendeeInfo.attendeeId))) {
                it.copy(signalStrength = update.signalStrength)
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="VideoTileObserver">
    override fun onVideoTileAdded(tileState: VideoTileState) {
        if (!inMeeting) return
        // An earlier entry with the same tile id is dropped first, so a repeated add does not
        // duplicate the tile.
        meetingModel.videoTileStates.removeAll { it.videoTileState.tileId == tileState.tileId }
        meetingModel.videoTileStates.add(VideoCollectionTile(tileState))
        if (tileState.isLocalTile) mutableIsVideoOn.value = true
        triggerVideoUpdate(tileState) { added = it }
    }

    /**
     * The local tile going away turns the video flag off.
     */
    override fun onVideoTileRemoved(tileState: VideoTileState) {
        if (!inMeeting) return
        meetingModel.videoTileStates.filter { it.videoTileState.tileId == tileState.tileId }.forEach {
            meetingModel.videoTileStates.remove(it)
        }
        if (tileState.isLocalTile) mutableIsVideoOn.value = false
        triggerVideoUpdate(tileState) { removed = it }
    }

    override fun onVideoTilePaused(tileState: VideoTileState) {
        replaceTile(tileState)
    }

    override fun onVideoTileResumed(tileState: VideoTileState) {
        replaceTile(tileState)
    }

    /**
     * Pause and resume swap in a new wrapper that keeps the bound view, so no rebinding is needed;
     * an unknown tile id is ignored.
     */
    private fun replaceTile(tileState: VideoTileState) {
        if (!inMeeting) return
        val old = meetingModel.videoTileStates.firstOrNull { it.videoTileState.tileId == tileState.tileId } ?: return
        meetingModel.videoTileStates.remove(old)
        meetingModel.videoTileStates.add(VideoCollectionTile(tileState).apply { videoRenderView = old.videoRenderView })
        triggerVideoUpdate(tileState) { changed = it }
    }

    /**
     * Publishes a VIDEO_STATE update whose added, removed or changed set, chosen by set, holds the
     * tile's one attendee id.
     */
    private fun triggerVideoUpdate(tileState: VideoTileState, set: AttendeesUpdateInfo.(Set<String>) -> Unit) {
        val ids = setOf(RosterAttendee.getAttendeeId(tileState.attendeeId))
        triggerChangedVideoTiles(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.VIDEO_STATE).apply { set(ids) })
    }
    //</editor-fold>

    //<editor-fold desc="DataMessageHandler.ControlListener">
    private fun sender(senderUserId: String): RosterAttendee? =
        currentRosterMap.values.firstOrNull { it.userId == senderUserId }

    /**
     * The role comes from the local roster; an unknown sender is not a moderator.
     */
    private fun isModerator(senderUserId: String): Boolean =
        sender(senderUserId)?.role.let { it == UserRole.MODERATOR || it == UserRole.OWNER }

    /**
     * Any other role gives null.
     */
    private fun roleName(role: UserRole?): String? = when (role) {
        UserRole.OWNER -> AndroidUtil.getResources().getString(R.string.chime_meeting_participant_owner)
        UserRole.MODERATOR -> AndroidUtil.getResources().getString(R.string.chime_meeting_participant_moderator)
        else -> null
    }

    /**
     * Ignored when already muted; the listener is told only if muting succeeded.
     */
    override fun onMuteRequested(senderUserId: String) {
        if (!isModerator(senderUserId) || mutableIsMicMuted.value == true) return
        if (audioVideo.realtimeLocalMute()) {
            mutableIsMicMuted.value = true
            listener?.onMicMutedByModerator()
        }
    }

    override fun onDisableVideoRequested(senderUserId: String) {
        if (!isModerator(senderUserId) || mutableIsVideoOn.value != true) return
        audioVideo.stopLocalVideo()
        mutableIsVideoOn.value = false
        listener?.onCameraDisabledByModerator()
    }

    /**
     * The controller does not leave here; the listener decides. -1 is passed as messageResId, and
     * terminatedByModerator is false for a kick and true for a termination.
     */
    override fun onKicked(senderUserId: String) {
        if (!isModerator(senderUserId)) return
        val moderator = sender(senderUserId)
        listener?.onEndMeetingRequestReceived(moderator?.attendeeName, roleName(moderator?.role), false, -1)
    }

    override fun onMeetingTerminated(senderUserId: String) {
        if (!isModerator(senderUserId)) return
        val moderator = sender(senderUserId)
        listener?.onEndMeetingRequestReceived(moderator?.attendeeName, roleName(moderator?.role), true, -1)
    }

    /**
     * The room is stored as a copy with the new lock state.
     */
    override fun onMeetingLocked(senderUserId: String, locked: Boolean) {
        if (!isModerator(senderUserId)) return
        val room = mutableMeetingRoom.value ?: return
        mutableMeetingRoom.value = room.copy(lockedMeetingSession = locked)
        listener?.onMeetingLocked(room.myRole, locked)
    }

    override fun onScreenSharingLocked(senderUserId: String, locked: Boolean) {
        if (!isModerator(senderUserId)) return
        val room = mutableMeetingRoom.value ?: return
        // Both screen-sharing lock fields take the same value.
        mutableMeetingRoom.value = room.copy(lockedScreenSharing = locked, lockedScreenSharingSession = locked)
        listener?.onScreenSharingSessionLocked(room.myRole, locked)
    }

    /**
     * Replaces the room's moderator list and recomputes roster roles, which may raise
     * onSelfRoleChanged.
     */
    override fun onPermissionChanged(senderUserId: String, moderators: Json.Array) {
        if (!isModerator(senderUserId)) return
        val room = mutableMeetingRoom.value ?: return
        val roomModerators = getModeratorsFromJson(moderators)
        mutableMeetingRoom.value = room.copy(moderators = roomModerators)
        applyModerators(roomModerators.map { it.id }.toSet())
    }
    //</editor-fold>
}
