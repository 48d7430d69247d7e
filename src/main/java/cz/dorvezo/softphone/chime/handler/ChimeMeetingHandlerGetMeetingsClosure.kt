/*
 * Adapts a plain function to MeetingHandlerCallback: each onGetMeetings call forwards the rooms,
 * page and status info, adding the personal room fixed at construction.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetMeetingsClosure(
    private val function: (Array<ChimeMeetingRoom>, ChimeMeetingRoom, PageInfo, StatusInfo) -> Unit,
    private val personalRoom: ChimeMeetingRoom
) : MeetingHandlerCallback {
    override fun onGetMeetings(meetingRooms: Array<ChimeMeetingRoom>, pageInfo: PageInfo, info: StatusInfo) {
        // The same personalRoom goes second on every call, matching the function's parameter
        // order.
        function.invoke(meetingRooms, personalRoom, pageInfo, info)
    }
}
