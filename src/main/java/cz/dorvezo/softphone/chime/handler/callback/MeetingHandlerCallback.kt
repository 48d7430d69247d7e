package cz.dorvezo.softphone.chime.handler.callback

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * Defines the callbacks through which responses from the chime service are received.
 *
 * All callbacks have empty default implementations.
 *
 * **IMPORTANT**:
 *
 *    * Callbacks may use an array type, not a List, for JNI compatibility
 */
interface MeetingHandlerCallback {
    /**
     * Receives the response from the chime service.
     *
     * @param meetingRoom     meeting room object filled from the chime service
     * @param info            status information regarding the attempt, meeting room is usable if the attempt is successful
     */
    @JNI
    fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingRoom     meeting room object filled from the chime service
     * @param info            status information regarding the attempt, meeting room is usable if the attempt is successful
     */
    @JNI
    fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingRoom     meeting room object filled from the chime service
     * @param info            status information regarding the attempt, meeting room is usable if the attempt is successful
     */
    @JNI
    fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param info            status information regarding the attempt
     */
    @JNI
    fun onTerminateMeeting(info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param info            status information regarding the attempt
     */
    @JNI
    fun onKickAttendee(info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingRoom     meeting room object filled from the chime service
     * @param info            status information regarding the attempt, meeting room is usable if the attempt is successful
     */
    @JNI
    fun onAssignPstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingRoom     meeting room object filled from the chime service
     * @param info            status information regarding the attempt, meeting room is usable if the attempt is successful
     */
    @JNI
    fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param messages      chat messages, usable only if the attempt is successful
     * @param pageStart     start of the received page
     * @param info          status information regarding the attempt
     */
    @JNI
    fun onGetMessages(messages: Array<ChimeChatMessage>, pageStart: String, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param info            status information regarding the attempt
     */
    @JNI
    fun onDeleteMeeting(info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingRoom     meeting room object filled from the chime service
     * @param info            status information regarding the attempt, meeting room is usable if the attempt is successful
     */
    @JNI
    fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingRooms  meeting rooms array if successful
     * @param pageInfo      contains paginated information
     * @param info          status information regarding the attempt
     */
    @JNI
    fun onGetMeetings(meetingRooms: Array<ChimeMeetingRoom>, pageInfo: PageInfo, info: StatusInfo
    ) {}

    /**
     * Receives the response from the chime service.
     *
     * @param attendees     meeting room attendees array if successful
     * @param info          status information regarding the attempt
     */
    @JNI
    fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param recordings    list of recordings if successful
     * @param pageInfo      contains paginated information
     * @param info          status information regarding the attempt
     */
    @JNI
    fun onGetRecordings(recordings: Array<ChimeRecording>, pageInfo: PageInfo, info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param info              status information regarding the attempt
     * @param recordingStatus   if successful, contains recording status information
     * @param createdBy         the user who created the recording
     */
    @JNI
    fun onStartRecording(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {}

    /**
     * Receives the response from the chime service.
     *
     * @param info              status information regarding the attempt
     * @param recordingStatus   if successful, contains recording status information
     * @param createdBy         the user who created the recording
     */
    @JNI
    fun onGetRecordingStatus(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {}

    /**
     * Receives the response from the chime service.
     *
     * @param info          status information regarding the attempt
     */
    @JNI
    fun onStopRecording(info: StatusInfo) {}

    /**
     * Receives the response from the chime service.
     *
     * @param joinAttempts      array of meeting attempts, usable if the request is successful
     * @param pageInfo          pagination data, see [PageInfo]
     * @param info              status information regarding the attempt
     */
    @JNI
    fun onGetJoinAttempts(joinAttempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) {}

    /**
     * Receives download progress.
     *
     * @param progress [Long]    number of bytes received so far
     * @param total    [Long]    total number of bytes that will be received
     */
    @JNI
    fun onDownloadProgress(progress: Long, total: Long) {}

    /**
     * Receives the response from the chime service.
     *
     * @param meetingInfo       [ChimeJoinMeetingInfo] filled if the attempt is successful, see [ChimeJoinMeetingInfo]
     * @param meetingRoom       [ChimeMeetingRoom] just joined
     * @param meetingAttendees  [Array] of [ChimeMeetingAttendee] joined meeting
     * @param statusInfo        status information regarding the attempt
     */
    @JNI
    fun onJoinMeeting(meetingInfo: ChimeJoinMeetingInfo, meetingRoom: ChimeMeetingRoom,
                      meetingAttendees: Array<ChimeMeetingAttendee>, statusInfo: StatusInfo) {}

    @JNI
    fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}

    @JNI
    fun onUpdateAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}

    @JNI
    fun onDownloadComplete(info: StatusInfo) {}

    @JNI
    fun onMessageSaveResult(messageId: String, info: StatusInfo) {}
}
