/*
 * Bridges the callback-style meeting handler to coroutines: the attendee callback resumes the
 * waiting continuation with the attendees and status together.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class GetAttendeesCallback(
    private val cont: Continuation<ChimeMeetingHandler.Result<Array<ChimeMeetingAttendee>>>
) : MeetingHandlerCallback {

    override fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {
        // Failures resume too, so the caller must check the status.
        cont.resume(ChimeMeetingHandler.Result(attendees, info))
    }
}
