/*
 * Maps the results of the device-log utilities onto LogShareState values: an upload becomes
 * PostDone or PostError, and a save becomes SaveDone or SaveError.
 */
package cz.dorvezo.forms.activity.mvxview

import android.net.Uri
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvx.LogShareState
import cz.dorvezo.util.saveDeviceLog
import cz.dorvezo.util.uploadDeviceLog
import java.net.HttpURLConnection

internal fun postLogInternalWork(uploadUri: String, uri: Uri, description: String, userAgent: String?): LogShareState =
    if (uploadDeviceLog(uploadUri, uri, description, userAgent) == HttpURLConnection.HTTP_OK) {
        LogShareState.PostDone
    } else {
        LogShareState.PostError
    }

internal fun buildLogShareState(uri: Uri, fileName: String): LogShareState =
    saveDeviceLog(uri, fileName)?.let { LogShareState.SaveDone(it) } ?: LogShareState.SaveError(fileName)
