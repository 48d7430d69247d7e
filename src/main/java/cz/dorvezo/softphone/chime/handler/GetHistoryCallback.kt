/*
 * Passes each reported batch of join attempts, with its page info and status, straight to the
 * caller's lambda without filtering or copying.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class GetHistoryCallback(
    private val function: (Array<ChimeMeetingAttempt>, PageInfo, StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onGetJoinAttempts(
        joinAttempts: Array<ChimeMeetingAttempt>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        // The lambda runs even when the status reports failure.
        function(joinAttempts, pageInfo, info)
    }
}
