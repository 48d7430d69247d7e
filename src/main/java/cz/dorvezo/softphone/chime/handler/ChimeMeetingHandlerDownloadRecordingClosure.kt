/*
 * Links two lambdas to a MeetingHandlerCallback so that recording-download progress and the final
 * status each reach their own function.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerDownloadRecordingClosure internal constructor(
    private val onComplete: (StatusInfo) -> Unit,
    private val onProgress: (Long, Long) -> Unit
) : MeetingHandlerCallback {

    /**
     * Keeps the order progress first, total second, and returns whatever the lambda returns.
     */
    override fun onDownloadProgress(progress: Long, total: Long) = onProgress(progress, total)
    override fun onDownloadComplete(info: StatusInfo) = onComplete(info)
}
