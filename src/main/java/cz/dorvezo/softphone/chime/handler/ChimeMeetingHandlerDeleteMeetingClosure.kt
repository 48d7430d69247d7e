/*
 * Turns a lambda into a MeetingHandlerCallback by overriding only onDeleteMeeting, which hands
 * over its StatusInfo unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerDeleteMeetingClosure internal constructor(private val callback: (StatusInfo) -> Unit) : MeetingHandlerCallback {
    override fun onDeleteMeeting(info: StatusInfo) {
        callback.invoke(info)
    }
}
