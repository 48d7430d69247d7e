/*
 * Hands a fetched meeting room to the caller's lambda, first caching it on the shared handler when
 * the request targeted the personal room.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class GetMeetingCallback (
    private val fetchPersonal: Boolean,
    private val handler: ChimeMeetingHandler,
    private val function: (ChimeMeetingRoom, StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        // Remember the personal room only when it was fetched successfully
        if (info.success && fetchPersonal) {
            handler.myPersonalRoom = meetingRoom
        }

        // The cache update runs before this call, so the lambda already sees the new room; failed
        // fetches also reach the lambda, which must check the status.
        function(meetingRoom, info)
    }
}
