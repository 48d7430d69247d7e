/*
 * Builds intents that open ShareSipLogActivity in send-log mode with the log URI as a string, plus
 * an upload target when the troubleshooting setting has one. The labeled variant wraps that intent
 * with this app's package, a send label and the app icon.
 */
package cz.dorvezo.util

import android.app.Activity
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri

import cz.dorvezo.forms.activity.ShareSipLogActivity
import cz.dorvezo.gui.R

class ReportLog(override val activity: Activity, troubleshootingSetting: TroubleshootingSetting? = null) : ShareLogOption() {
    /**
     * Null when no setting is given, or it has no default action or target; getIntent then adds no
     * upload extra.
     */
    val logUploadUri = troubleshootingSetting?.defaultAction?.target

    override fun getIntent(uri: Uri) = Intent(activity, ShareSipLogActivity::class.java).apply {
        putExtra(ShareSipLogActivity.ACTION_STATE, ShareSipLogActivity.SEND_LOG_TO_DORVEZO)
        logUploadUri?.apply {
            putExtra(ShareSipLogActivity.SIP_LOG_UPLOAD_URI, this)
        }
        putExtra(ShareSipLogActivity.SIP_LOG_URI, uri.toString())
    }

    /**
     * Calls getIntent, so this entry carries the same extras.
     */
    override fun getLabeledIntent(uri: Uri) = LabeledIntent(getIntent(uri), activity.application.packageName, activity.getString(R.string.send_to_dorvezo), activity.applicationContext.applicationInfo.icon)
}
