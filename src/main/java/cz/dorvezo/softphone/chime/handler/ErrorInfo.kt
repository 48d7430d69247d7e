package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * An error found by the app itself: [messageResId] is shown to the user, [description] and [details] are for the log.
 */
data class ErrorInfo(
    val messageResId: Int,
    val description: String,
    val details: String
)

fun getError(error: ErrorInfo): StatusInfo =
    StatusInfo(false, message = AndroidUtil.getResources().getString(error.messageResId))
