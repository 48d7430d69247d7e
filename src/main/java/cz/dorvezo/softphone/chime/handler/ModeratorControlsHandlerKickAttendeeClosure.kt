package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.util.ToastUtil

/**
 * Tells the moderator why the backend did not remove the attendee.
 */
internal object ModeratorControlsHandlerKickAttendeeClosure : (StatusInfo) -> Unit {
    override fun invoke(info: StatusInfo) {
        if (!info.success && info.message.isNotEmpty()) {
            ToastUtil.longToast(info.message)
        }
    }
}
