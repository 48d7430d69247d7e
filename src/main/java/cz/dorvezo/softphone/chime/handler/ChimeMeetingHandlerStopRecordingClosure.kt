/*
 * Wraps a lambda as a MeetingHandlerCallback so that a stop-recording status reaches that lambda.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerStopRecordingClosure(private val function: (info: StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onStopRecording(info: StatusInfo) {
        // Forwards the status unchanged on the caller's thread.
        function(info)
    }
}
