/*
 * Forwards a recording-status result to a single function, passing the status info, recording
 * status and creator string unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetRecordingStatusClosure(
    private val function: (StatusInfo, RecordingStatus, String) -> Unit
) : MeetingHandlerCallback {
    override fun onGetRecordingStatus(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {
        // Nothing checks success here, so the function must inspect info itself.
        function.invoke(info, recordingStatus, createdBy)
    }
}
