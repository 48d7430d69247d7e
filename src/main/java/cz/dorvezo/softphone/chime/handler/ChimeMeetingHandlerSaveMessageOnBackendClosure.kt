/*
 * Wraps a lambda as a MeetingHandlerCallback so that a message-save result reaches that lambda.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerSaveMessageOnBackendClosure(private val function: (messageId: String, info: StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onMessageSaveResult(messageId: String, info: StatusInfo) {
        // The message id and status are passed through unchanged, in the same order.
        function(messageId, info)
    }
}
