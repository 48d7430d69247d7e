package cz.dorvezo.util

import android.app.Activity
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import cz.dorvezo.forms.activity.ShareSipLogActivity
import cz.dorvezo.gui.R

/**
 * A target offered beside the share apps when the device log is shared: it opens [ShareSipLogActivity] on the log.
 */
sealed class ShareLogOption {
    abstract val activity: Activity

    abstract fun getIntent(uri: Uri): Intent

    abstract fun getLabeledIntent(uri: Uri): LabeledIntent
}

/** Saves the log to the device's storage. */
class SaveLog(override val activity: Activity) : ShareLogOption() {
    override fun getIntent(uri: Uri) = Intent(activity, ShareSipLogActivity::class.java).apply {
        putExtra(ShareSipLogActivity.ACTION_STATE, ShareSipLogActivity.SAVE_SIP_LOG)
        putExtra(ShareSipLogActivity.SIP_LOG_URI, uri.toString())
    }

    override fun getLabeledIntent(uri: Uri) = LabeledIntent(getIntent(uri), activity.application.packageName,
        activity.getString(R.string.save_dot), activity.applicationContext.applicationInfo.icon)
}
