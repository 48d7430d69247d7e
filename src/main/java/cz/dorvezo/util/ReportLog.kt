package cz.dorvezo.util

import android.app.Activity
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri

import cz.dorvezo.forms.activity.ShareSipLogActivity
import cz.dorvezo.gui.R

class ReportLog(override val activity: Activity, troubleshootingSetting: TroubleshootingSetting? = null) : ShareLogOption() {
    val logUploadUri = troubleshootingSetting?.defaultAction?.target

    override fun getIntent(uri: Uri) = Intent(activity, ShareSipLogActivity::class.java).apply {
        putExtra("action_state", 2)
        logUploadUri?.apply {
            putExtra("sip_log_upload_uri", this)
        }
        putExtra("sip_log_uri", uri.toString())
    }

    override fun getLabeledIntent(uri: Uri) = LabeledIntent(getIntent(uri), activity.application.packageName, activity.getString(R.string.send_to_dorvezo), activity.applicationContext.applicationInfo.icon)
}
