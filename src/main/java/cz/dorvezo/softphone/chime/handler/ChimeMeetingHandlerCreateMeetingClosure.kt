/*
 * Wraps a function as a MeetingHandlerCallback, passing each onCreateMeeting room and status to it
 * unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerCreateMeetingClosure internal constructor(
    private val function: (ChimeMeetingRoom, StatusInfo) -> Unit
) :
    MeetingHandlerCallback {

    override fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        // Runs synchronously on the calling thread, so anything the function throws reaches
        // whoever fired the callback.
        function.invoke(meetingRoom, info)
    }
}
