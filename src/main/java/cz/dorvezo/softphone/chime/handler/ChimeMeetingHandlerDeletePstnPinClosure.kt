/*
 * Wraps a two-argument lambda as a MeetingHandlerCallback that overrides only onDeletePstnPin.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerDeletePstnPinClosure internal constructor(private val callback: (ChimeMeetingRoom, StatusInfo) -> Unit) : MeetingHandlerCallback{
    /**
     * Passes the room and status unchanged and in the same order, so the lambda sees exactly what
     * the handler reported.
     */
    override fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        callback.invoke(meetingRoom, info)
    }
}
