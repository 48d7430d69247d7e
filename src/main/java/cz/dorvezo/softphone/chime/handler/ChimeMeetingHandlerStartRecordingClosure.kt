/*
 * Wraps a lambda as a MeetingHandlerCallback so that a start-recording result, its recording
 * status and the creator string reach that lambda.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerStartRecordingClosure(private val function: (info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) -> Unit) :
    MeetingHandlerCallback {
    override fun onStartRecording(
        info: StatusInfo,
        recordingStatus: RecordingStatus,
        createdBy: String
    ) {
        // Runs on the caller's thread, with all three arguments passed unchanged.
        function(info, recordingStatus, createdBy)
    }
}
