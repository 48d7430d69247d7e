/*
 * Base for actions that open a privacy-policy link in whatever app handles a view intent.
 * Subclasses call openUrl, which shows a toast for a null or empty URL. Otherwise doOpenUrl
 * resolves and starts the activity.
 */
package cz.dorvezo.forms.action

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.util.ToastUtil

abstract class PolicyLinkAction(
    dict: Json.Dict
) : Action(dict) {
    companion object {
        private val LOG: Log = createLog(PolicyLinkAction::class.java)
    }

    protected fun openUrl(url: String?) {
        if (url == null || TextUtils.isEmpty(url)) {
            ToastUtil.longToast(R.string.privacy_policy_unavailable)
        } else {
            doOpenUrl(url)
        }
    }

    private fun doOpenUrl(url: String) {
        LOG.info("Opening privacy policy url: $url")
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        // Resolving first means the activity is only started when some app can handle it;
        // otherwise the user gets a short toast naming the URL.
        val resolveInfo = intent.resolveActivity(AndroidUtil.getContext().packageManager)
        if (resolveInfo != null) {
            AndroidUtil.getContext().startActivity(intent)
        } else {
            LOG.error("No application can open URL: $url")
            ToastUtil.shortToast(AndroidUtil.getResources().getString(R.string.forms_action_link_unhandled, url))
        }
    }

    /**
     * Open so subclasses can replace the link taken from resources.
     */
    protected open fun getDefaultAddress(): String = AndroidUtil.getResources().getString(R.string.privacy_policy_link)
}
