/*
 * Routes one get-messages result to either the success or the error function, choosing by
 * info.success.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetMessagesClosure(
    private val success: (Array<ChimeChatMessage>, String, String, Boolean) -> Unit,
    private val notBefore: String,
    private val recent: Boolean,
    private val error: (StatusInfo) -> Unit
) : MeetingHandlerCallback {
    override fun onGetMessages(messages: Array<ChimeChatMessage>, pageStart: String, info: StatusInfo) {
        if (info.success) {
            // notBefore and recent are not part of the callback; they are the values given at
            // construction, passed back with the page.
            success(messages, pageStart, notBefore, recent)
        } else {
            error(info)
        }
    }
}
