/*
 * Wraps native backend requests for the account, meeting rooms, join history, chat, recordings and
 * in-meeting controls behind one shared instance. Each public method passes an anonymous
 * MeetingHandlerCallback that overrides only the callback for its request and forwards the
 * arguments to a Kotlin lambda. The Suspend variants turn those lambdas into coroutine results
 * through suspendCoroutine. The account and the personal meeting room are cached in fields that
 * successful fetches fill, and getMeetings and getPersonalMeeting launch main-dispatcher
 * coroutines that fill missing cache entries before answering. Paged requests ask for
 * MAX_PAGE_SIZE items, and failed meeting updates are also reported through updateMeetingError on
 * the main looper.
 */
package cz.dorvezo.softphone.chime.handler

import android.os.Handler
import android.os.Looper
import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.controller.RecordingInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The constructor is private, so the only instance is the one held by SINGLETON and reached
 * through getInstance. Its cache fields are therefore shared by every caller.
 */
class ChimeMeetingHandler private constructor() {

    /**
     * Cached account, stored when account details are successfully
     * fetched or updated.
     */
    internal var chimeAccount: ChimeAccount? = null

    /**
     * Cached personal meeting room of the current account.
     */
    internal var myPersonalRoom: ChimeMeetingRoom? = null
    /**
     * Scope bound to the main dispatcher. Coroutines launched by getMeetings and
     * getPersonalMeeting run their cache checks, suspensions and final callbacks on the main
     * thread.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)

    /**
     * Listener for failed updateMeeting calls, invoked from a post to the main looper. A version
     * mismatch reaches it as the StatusInfo built by getError, and any other failure arrives as
     * the backend's own StatusInfo. When null, such failures go only to the per-call error lambda.
     */
    internal var updateMeetingError: ((StatusInfo) -> Unit)? = null

    /**
     * Pairs a request's payload with its status. data is whatever the native callback handed back,
     * also on failure, so callers check info.success before trusting it.
     */
    class Result<T>(
        val data: T,
        val info: StatusInfo
    )

    companion object {
        /**
         * Page size sent with every paged request: join attempts, meetings, recordings and chat
         * messages.
         */
        const val MAX_PAGE_SIZE = 10
        /**
         * Error code that updateMeeting replaces with a dedicated version mismatch status before
         * passing it to updateMeetingError.
         */
        const val VERSION_MISMATCH_ERROR = 409
        /**
         * JvmStatic lets Java callers use ChimeMeetingHandler.getInstance() directly.
         */
        @JvmStatic fun getInstance(): ChimeMeetingHandler = SINGLETON.INSTANCE
    }

    /**
     * Holder object whose instance is created when SINGLETON is first accessed. JVM class
     * initialisation does this once, so getInstance returns the same handler every time.
     */
    private object SINGLETON {
        private val instance = ChimeMeetingHandler()
        val INSTANCE: ChimeMeetingHandler
            get() = instance
    }

//<editor-fold desc="Native methods">
    @JNI
    private external fun updateAccount(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getAccount(
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getJoinAttempts(
        callback: MeetingHandlerCallback,
        page: Int,
        size: Int
    ): Int

    @JNI
    private external fun getMeetings(
        callback: MeetingHandlerCallback,
        page: Int,
        size: Int
    ): Int

    @JNI
    private external fun getMeeting(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun deleteMeeting(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun createMeeting(
        meetingRoom: ChimeMeetingRoom,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun updateMeeting(
        meetingId: Long,
        fieldChanges: Array<FieldChange>,
        version: Long,
        callback: MeetingHandlerCallback
    ): Int

    private external fun updateMeeting(
        meetingRoom: ChimeMeetingRoom,
        callback: MeetingHandlerCallback
    ): Int

    /**
     * The public wrappers pass an empty string for whichever of pageStart or notBefore they do not
     * use, and size is always MAX_PAGE_SIZE.
     */
    @JNI
    private external fun getChatMessages(
        meetingId: Long,
        callback: MeetingHandlerCallback,
        pageStart: String,
        notBefore: String,
        size: Int
    ): Int

    @JNI
    private external fun saveMessageOnBackend(
        meetingId: Long,
        message: String,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun terminateMeeting(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    /**
     * meetingId is a String here, unlike the Long ids taken by the other meeting requests.
     */
    @JNI
    private external fun getAttendees(
        meetingId: String,
        attendeeIds: Array<String>,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun joinMeeting(
        meetingId: Long,
        password: String,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun kickAttendee(
        attendeeId: String,
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getRecordingStatus(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun stopRecording(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun startRecording(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getRecordings(
        callback: MeetingHandlerCallback,
        page: Int,
        size: Int
    ): Int

    @JNI
    private external fun downloadRecording(
        url: String,
        path: File,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun deletePstnPin(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun assignPstnPin(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun assignModerator(
        meetingId: Long,
        cloudUsername: String,
        callback: MeetingHandlerCallback
    ): Int

    /**
     * The only native method that is not private. It takes an Int request id, the same type every
     * native request returns.
     */
    @JNI
    external fun cancelRequest(requestId: Int): Boolean

//</editor-fold>

//<editor-fold desc="Kotlin Interface">

    /**
     * Update account details on the backend.
     */
    suspend fun updateAccountSuspend(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long,
    ): Result<ChimeAccount> {
        // The coroutine resumes from inside the callback of the lambda-based updateAccount, which
        // has already refreshed the cached account on success.
        return suspendCoroutine { continuation ->
            updateAccount(accountId, fieldChanges, version) { account, info ->
                continuation.resume(Result(account, info))
            }
        }
    }

    /**
     * Update account details on the backend.
     */
    fun updateAccount(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long,
        function: (account: ChimeAccount, info: StatusInfo) -> Unit
    ) {
        updateAccount(
            accountId, fieldChanges, version,
            object : MeetingHandlerCallback {
                override fun onUpdateAccount(
                    chimeAccount: ChimeAccount,
                    info: StatusInfo
                ) {
                    // Only a successful update replaces the cache. The lambda still receives
                    // whatever account came back, so the caller can read the failure status.
                    if (info.success) {
                        this@ChimeMeetingHandler.chimeAccount = chimeAccount
                    }
                    function(chimeAccount, info)
                }
            }
        )
    }

    /**
     * Get account details
     */
    fun getAccount(
        forceFetch: Boolean = false,
        function: (account: ChimeAccount, info: StatusInfo) -> Unit
    ) {
        // forceFetch bypasses the cache. Otherwise a cached account answers at once, synchronously
        // on the calling thread, with a new successful StatusInfo and no native request.
        val cachedAccount: ChimeAccount? = if (forceFetch) null else this.chimeAccount
        if (cachedAccount != null) {
            function.invoke(cachedAccount, StatusInfo(true))
        } else {
            getAccount(object : MeetingHandlerCallback {
                override fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {
                    if (info.success) {
                        this@ChimeMeetingHandler.chimeAccount = chimeAccount
                    }
                    function(chimeAccount, info)
                }
            })
        }
    }

    /**
     * Get account details
     */
    suspend fun getAccountSuspend(): Result<ChimeAccount> {
        // Calls getAccount without forceFetch. A cached account resumes the coroutine immediately,
        // and only an empty cache triggers a native request.
        return suspendCoroutine { continuation ->
            getAccount { account, info ->
                continuation.resume(Result(account, info))
            }
        }
    }

    /**
     * Get a list of the users join attempts with pagination feature.
     */
    fun getHistory(
        pageStart: Long = 0,
        function: (attempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) -> Unit
    ) {
        // pageStart is converted with toInt, which keeps only the low 32 bits of the Long, and
        // size is fixed at MAX_PAGE_SIZE.
        getJoinAttempts(
            object : MeetingHandlerCallback {
                override fun onGetJoinAttempts(
                    join_attempts: Array<ChimeMeetingAttempt>,
                    pageInfo: PageInfo, info: StatusInfo
                ) {
                    function(join_attempts, pageInfo, info)
                }
            }, pageStart.toInt(), MAX_PAGE_SIZE
        )
    }

    /**
     * Get a list of the users meetings with pagination feature.
     */
    private fun getMeetings(
        page: Long,
        personalRoom: ChimeMeetingRoom?,
        function: (rooms: Array<ChimeMeetingRoom>, personalRoom: ChimeMeetingRoom?, pageInfo: PageInfo, info: StatusInfo) -> Unit
    ) {
        // personalRoom is not sent to the backend; it is captured and handed back with the page.
        // Page 0 from the public getMeetings therefore carries the cached personal room, while
        // pages from loadMeetingsNextPage carry null.
        getMeetings(
            object : MeetingHandlerCallback {
                override fun onGetMeetings(
                    rooms: Array<ChimeMeetingRoom>,
                    pageInfo: PageInfo, info: StatusInfo
                ) {
                    function(rooms, personalRoom, pageInfo, info)
                }
            },
            page.toInt(),
            MAX_PAGE_SIZE)
    }

    /**
     * Get a the users meeting info.
     */
    fun getMeeting(
        meetingId: Long,
        fetchPersonal: Boolean = false,
        function: (room: ChimeMeetingRoom, info: StatusInfo) -> Unit
    ) {
        getMeeting(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onGetMeeting(room: ChimeMeetingRoom, info: StatusInfo) {
                    if (info.success) {
                        // The personal room is cached only when the caller asked for it and the
                        // backend marks the room as personal. Failed responses never touch the
                        // cache.
                        if (fetchPersonal && room.personal) {
                            myPersonalRoom = room
                        }
                    }
                    function(room, info)
                }
            }
        )
    }

    /**
     * Get a the users meeting info.
     */
    suspend fun getMeetingSuspend(meetingId: Long): Result<ChimeMeetingRoom> {
        // fetchPersonal is passed as true, so fetching the personal meeting through this path also
        // fills myPersonalRoom.
        return suspendCoroutine { continuation ->
            getMeeting(meetingId, true) { room, info ->
                continuation.resume(Result(room, info))
            }
        }
    }

    /**
     * Load the users meeting rooms together with the personal room.
     */
    fun getMeetings(
        function: (meetings: Array<ChimeMeetingRoom>, personalRoom: ChimeMeetingRoom?, pageInfo: PageInfo, info: StatusInfo) -> Unit
    ) {
        // Steps run in order on the main dispatcher. The account comes first because the personal
        // room id is read from it, then the personal room, then page 0. If either lookup fails,
        // the page is still requested, with a null personal room.
        mainDispatcher.launch {
            if (chimeAccount == null) {
                //get account if it is null
                getAccountSuspend()
            }
            if (myPersonalRoom == null) {
                //get personal meeting if it is null
                val personalMeetingId = chimeAccount?.personalMeetingId
                if (personalMeetingId != null) {
                    val result = getMeetingSuspend(personalMeetingId)
                    // getMeetingSuspend already stores a room flagged as personal. This assignment
                    // also stores the result when the backend does not set that flag.
                    if (result.info.success) {
                        myPersonalRoom = result.data
                    }
                }
            }
            getMeetings(0, myPersonalRoom, function)
        }
    }

    /**
     * Load the next page of meeting rooms.
     */
    fun loadMeetingsNextPage(
        page: Long = 0,
        function: (meetings: Array<ChimeMeetingRoom>, personalRoom: ChimeMeetingRoom?, pageInfo: PageInfo, info: StatusInfo) -> Unit
    ) {
        // A null personal room is passed, so only the first page loaded through getMeetings
        // reports it.
        getMeetings(page, null, function)
    }

    /**
     * Load the next page of join attempts.
     */
    fun loadHistoryNextPage(
        page: Long = 0,
        function: (attempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) -> Unit
    ) {
        // Same request as getHistory, with page passed through unchanged.
        getHistory(page, function)
    }

    /**
     * Get the personal meeting room of the current account.
     */
    fun getPersonalMeeting(
        function: (meeting: ChimeMeetingRoom, info: StatusInfo) -> Unit
    ) {
        // The cache is checked after the account load. With no cached room and no
        // personalMeetingId, the callback gets an empty ChimeMeetingRoom and a failed StatusInfo.
        mainDispatcher.launch {
            if (chimeAccount == null) {
                //get account if it is null
                getAccountSuspend()
            }
            val storedPersonalRoom = myPersonalRoom
            if (storedPersonalRoom != null) {
                function(storedPersonalRoom, StatusInfo(true))
            } else {
                val personalMeetingId = chimeAccount?.personalMeetingId
                    ?: return@launch function(ChimeMeetingRoom(), StatusInfo(false))
                // A fetched room is returned with the backend status even on failure. On success
                // it is cached through getMeetingSuspend when flagged personal.
                val meetingResult = getMeetingSuspend(personalMeetingId)
                function(meetingResult.data, meetingResult.info)
            }
        }
    }

    /**
     * Create the given meeting room on the backend.
     */
    fun createMeeting(
        room: ChimeMeetingRoom,
        function: (room: ChimeMeetingRoom, info: StatusInfo) -> Unit
    ) {
        createMeeting(
            room,
            object : MeetingHandlerCallback {
                override fun onCreateMeeting(room: ChimeMeetingRoom, info: StatusInfo) {
                    function(room, info)
                }
            }
        )
    }

    /**
     * Delete the chime meeting room of the given id.
     */
    fun deleteMeeting(
        meetingId: Long,
        function: (info: StatusInfo) -> Unit
    ) {
        deleteMeeting(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onDeleteMeeting(info: StatusInfo) {
                    function(info)
                }
            }
        )
    }

    /**
     * Remove the given attendee from the meeting.
     */
    fun kickAttendee(
        attendeeId: String,
        meetingId: Long,
        function: (info: StatusInfo) -> Unit,
    ) {
        kickAttendee(
            attendeeId,
            meetingId,
            object : MeetingHandlerCallback {
                override fun onKickAttendee(info: StatusInfo) {
                    function(info)
                }
            }
        )
    }

    /**
     * Get the recording status of the given meeting.
     */
    private fun getRecordingStatus(
        meetingId: Long,
        function: (info: StatusInfo, status: RecordingStatus, path: String) -> Unit
    ) {
        getRecordingStatus(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onGetRecordingStatus(
                    info: StatusInfo,
                    status: RecordingStatus,
                    path: String
                ) {
                    function(info, status, path)
                }
            }
        )
    }

    /**
     * Stop recording the current meeting room.
     */
    suspend fun stopRecordingSuspend(
        meetingId: Long
    ): StatusInfo {
        // The StatusInfo alone is the result, so callers check success to learn whether recording
        // stopped.
        return suspendCoroutine { continuation ->
            stopRecording(meetingId) { info ->
                continuation.resume(info)
            }
        }
    }

    /**
     * Stop recording the current meeting room.
     */
    fun stopRecording(
        meetingId: Long,
        function: (info: StatusInfo) -> Unit
    ) {
        stopRecording(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onStopRecording(info: StatusInfo) {
                    function(info)
                }
            }
        )
    }

    /**
     * Start recording the current meeting room.
     */
    suspend fun startRecordingSuspend(
        meetingId: Long
    ): Result<RecordingInfo> {
        // Status and path are bundled into RecordingInfo and returned alongside the request
        // status.
        return suspendCoroutine { continuation ->
            startRecording(meetingId) { info, status, path ->
                continuation.resume(Result(RecordingInfo(status, path), info))
            }
        }
    }

    /**
     * Start recording the current meeting room.
     */
    fun startRecording(
        meetingId: Long,
        function: (info: StatusInfo, status: RecordingStatus, path: String) -> Unit
    ) {
        startRecording(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onStartRecording(info: StatusInfo, status: RecordingStatus, path: String) {
                    function(info, status, path)
                }
            }
        )
    }

    /**
     * Observes the recording status of the current meeting room.
     */
    fun observeRecordingStatus(
        meetingId: Long,
        timeOut: Long = 0L,
        attempts: Int = Int.MAX_VALUE
    ): Flow<Result<RecordingInfo>> {
        // Cold flow: polling starts on each collection and runs at most attempts requests, waiting
        // timeOut milliseconds after each. A non-positive timeOut makes delay return immediately.
        return flow {
            var retryTimes = 0
            // Because lastStatus starts at notRecording, that state is never emitted, and a return
            // to it does not reset lastStatus. For example, polls returning notRecording,
            // recording, recording, notRecording, recording emit only once.
            var lastStatus: RecordingStatus = RecordingStatus.notRecording
            while (retryTimes < attempts) {
                // Each iteration suspends the flow until the native callback resumes it. A second
                // resume of the same continuation would throw IllegalStateException.
                val (info, recordingStatus, path) =
                    suspendCoroutine<Triple<StatusInfo, RecordingStatus, String>> { continuation ->
                        getRecordingStatus(meetingId) { info: StatusInfo, recordingStatus: RecordingStatus, path: String ->
                            continuation.resume(Triple(info, recordingStatus, path))
                        }
                    }
                if (!info.success) {
                    // A failed status request ends the observation
                    emit(Result(RecordingInfo(recordingStatus, path), info))
                    break
                } else {
                    if (lastStatus != recordingStatus && recordingStatus != RecordingStatus.notRecording) {
                        lastStatus = recordingStatus
                        emit(Result(RecordingInfo(recordingStatus, path), info))
                    }
                }
                // Every successful poll counts toward attempts, whether or not it emitted. With
                // attempts = 3, at most three requests are made.
                retryTimes++
                delay(timeOut)
            }
        }
    }

    /**
     * Get a page of the users recordings.
     */
    fun getRecordings(
        pageStart: Long = 0,
        function: (recordings: Array<ChimeRecording>, pageInfo: PageInfo, info: StatusInfo) -> Unit
    ) {
        // Same paging rules as getHistory: the Long page is cut to Int with toInt, and size is
        // MAX_PAGE_SIZE.
        getRecordings(
            object : MeetingHandlerCallback {
                override fun onGetRecordings(
                    recordings: Array<ChimeRecording>,
                    pageInfo: PageInfo, info: StatusInfo
                ) {
                    function(recordings, pageInfo, info)
                }
            }, pageStart.toInt(), MAX_PAGE_SIZE
        )
    }

    /**
     * Download the recording at the given url into the given path.
     */
    fun downloadRecording(
        url: String,
        path: File,
        function: (info: StatusInfo) -> Unit,
        progress: (bytes: Long, total: Long) -> Unit
    ) {
        // One callback object carries both overrides: progress updates go to the progress lambda
        // and completion goes to function, each forwarded unchanged.
        downloadRecording(
            url,
            path,
            object : MeetingHandlerCallback {
                override fun onDownloadComplete(info: StatusInfo) {
                    function(info)
                }

                override fun onDownloadProgress(bytes: Long, total: Long) {
                    progress.invoke(bytes, total)
                }
            }
        )
    }

    /**
     * Delete the pstn pin for the given room.
     */
    fun deletePstnPin(
        meetingId: Long,
        function: (room: ChimeMeetingRoom, info: StatusInfo) -> Unit
    ) {
        // The callback receives the room as the backend returns it. myPersonalRoom is not updated
        // here, nor in assignPstnPin or assignModerator, even when the room is the personal one.
        deletePstnPin(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onDeletePstnPin(room: ChimeMeetingRoom, info: StatusInfo) {
                    function(room, info)
                }
            }
        )
    }

    /**
     * Assign the pstn pin to the given room.
     */
    fun assignPstnPin(
        meetingId: Long,
        function: (room: ChimeMeetingRoom, info: StatusInfo) -> Unit
    ) {
        assignPstnPin(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onAssignPstnPin(room: ChimeMeetingRoom, info: StatusInfo) {
                    function(room, info)
                }
            }
        )
    }

    /**
     * Assign a moderator to the given room.
     */
    fun assignModerator(
        meetingId: Long,
        cloudUsername: String,
        function: (room: ChimeMeetingRoom, info: StatusInfo) -> Unit
    ) {
        assignModerator(
            meetingId,
            cloudUsername,
            object : MeetingHandlerCallback {
                override fun onAssignModerator(room: ChimeMeetingRoom, info: StatusInfo) {
                    function(room, info)
                }
            }
        )
    }


    /*====================== Control In Meeting Functions ================================*/
    /**
     * Join the meeting with the given password. The callback receives the join meeting parameters
     * necessary for connecting to the chime SDK.
     */
    fun joinMeeting(
        meetingId: Long,
        password: String,
        function: (meetingInfo: ChimeJoinMeetingInfo, room: ChimeMeetingRoom, attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) -> Unit,
    ): Int {
        // Unlike the other wrappers, this one returns the Int given back by the native joinMeeting
        // call.
        return joinMeeting(
            meetingId,
            password,
            object : MeetingHandlerCallback {
                override fun onJoinMeeting(
                    meetingInfoData: ChimeJoinMeetingInfo,
                    room: ChimeMeetingRoom,
                    attendees: Array<ChimeMeetingAttendee>,
                    info: StatusInfo
                ) {
                    function(meetingInfoData, room, attendees, info)
                }
            },
        )
    }

    /**
     * Terminates the actively running meeting
     */
    fun terminateMeeting(
        meetingId: Long,
        function: (info: StatusInfo) -> Unit
    ) {
        terminateMeeting(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onTerminateMeeting(info: StatusInfo) {
                    function(info)
                }
            }
        )
    }

    /**
     * Save a chat message of the given meeting on the backend.
     */
    fun saveMessageOnBackend(
        meetingId: Long,
        message: String,
        function: (messageId: String, info: StatusInfo) -> Unit
    ) {
        saveMessageOnBackend(
            meetingId,
            message,
            object : MeetingHandlerCallback {
                override fun onMessageSaveResult(messageId: String, info: StatusInfo) {
                    function(messageId, info)
                }
            }
        )
    }

    /**
     * Get most recent messages for the currently running meeting
     */
    fun getRecentMessages(
        meetingId: Long,
        notBefore: String,
        success: (messages: Array<ChimeChatMessage>, pageStart: String, notBefore: String, recent: Boolean) -> Unit,
        error : (info: StatusInfo) -> Unit
    ) {
        // Sends an empty pageStart with the given notBefore and recent set to true. The success
        // lambda gets notBefore and recent back unchanged, so one handler can tell both request
        // kinds apart.
        getMessages(meetingId, "", notBefore, true, success, error)
    }

    /**
     * Get the chat messages of the given meeting with pagination feature.
     */
    fun getMessages(
        meetingId: Long,
        nextPageStart: String,
        success: (messages: Array<ChimeChatMessage>, pageStart: String, notBefore: String, recent: Boolean) -> Unit,
        error : (info: StatusInfo) -> Unit
    ) {
        // Sends an empty notBefore with recent set to false, paging from nextPageStart.
        getMessages(meetingId, nextPageStart, "", false, success, error)
    }

    /**
     * Get a page of chat messages, reporting either the messages or the error.
     */
    private fun getMessages(
        meetingId: Long,
        pageStart: String,
        notBefore: String,
        recent: Boolean,
        success: (messages: Array<ChimeChatMessage>, pageStart: String, notBefore: String, recent: Boolean) -> Unit,
        error : (info: StatusInfo) -> Unit
    ) {
        getChatMessages(
            meetingId,
            object : MeetingHandlerCallback {
                override fun onGetMessages(
                    messages: Array<ChimeChatMessage>,
                    pageStart: String,
                    info: StatusInfo
                ) {
                    // Exactly one of success or error runs per response. The pageStart passed to
                    // success is the one the backend returned, not the requested one.
                    if (info.success) {
                        success(messages, pageStart, notBefore, recent)
                    }else{
                        error(info)
                    }
                }
            },
            pageStart, notBefore, MAX_PAGE_SIZE
        )
    }

    /**
     * Gets the list of meeting attendees
     */
    suspend fun getAttendeesSuspend(
        meetingId: String,
        attendeeIds: Collection<String>
    ): Result<Array<ChimeMeetingAttendee>> {
        // attendeeIds is copied into an array for the native call, so an empty collection is sent
        // as an empty array.
        return suspendCoroutine { continuation ->
            getAttendees(
                meetingId,
                attendeeIds.toTypedArray(),
                object : MeetingHandlerCallback {
                    override fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>,
                                                info: StatusInfo) {
                        continuation.resume(Result(attendees, info))
                    }
                }
            )
        }
    }

    /**
     * Apply the given field changes to the meeting.
     */
    fun updateMeeting(
        meetingId: Long,
        fieldChanges: Array<FieldChange>,
        version: Long,
        errorResId: Int,
        error : ((info: StatusInfo) -> Unit)?,
        function: (room: ChimeMeetingRoom) -> Unit
    ) {
        updateMeeting(
            meetingId,
            fieldChanges,
            version,
            object : MeetingHandlerCallback {
                override fun onUpdateMeeting(
                    meetingInfoData: ChimeMeetingRoom,
                    info: StatusInfo
                ) {
                    // On success only function is called. On failure, error runs first on the
                    // callback's own thread, and then updateMeetingError is posted to the main
                    // looper.
                    if (info.success) {
                        function(
                            meetingInfoData
                        )
                    } else {
                        error?.invoke(info)
                        Handler(Looper.getMainLooper()).post {
                                // A VERSION_MISMATCH_ERROR code is replaced by the status that
                                // getError builds from errorResId and a fixed message. Other
                                // failures pass the backend status through unchanged.
                                if (info.errorCode == VERSION_MISMATCH_ERROR) {
                                updateMeetingError?.invoke(
                                    getError(ErrorInfo(
                                        errorResId,
                                        "Meeting version mismatch",
                                        ""
                                    ))
                                )
                            } else {
                                updateMeetingError?.invoke(info)
                            }
                        }
                    }
                }
            }
        )
    }
//</editor-fold>

}
