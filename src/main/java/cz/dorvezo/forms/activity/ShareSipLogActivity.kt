/*
 * Lets the user post a SIP log to an upload address or save it to a file, depending on an action
 * code in the launching intent. onCreate wires the view and the presenter, observes the
 * presenter's share state and shows the first dialog. The view's callbacks pass the user's choices
 * to the presenter, and each state the presenter later emits re-shows the dialog.
 */
package cz.dorvezo.forms.activity

import android.net.Uri
import android.os.Bundle
import cz.dorvezo.app.Activity
import cz.dorvezo.forms.activity.mvxview.ShareSipLogPresenter
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvx
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvxImpl

class ShareSipLogActivity: Activity(), ShareSipLogViewMvx.Listener {

    companion object {
        const val SIP_LOG_URI = "sip_log_uri"
        const val SIP_LOG_UPLOAD_URI = "sip_log_upload_uri"
        const val ACTION_STATE = "action_state"

        /**
         * Action codes read from ACTION_STATE. Any other value opens the dialog in the Idle state.
         */
        const val SEND_LOG_TO_DORVEZO = 2
        const val SAVE_SIP_LOG = 4

        private const val UPLOAD_LOG_URL = "https://siplog.example/upload"
    }

    private lateinit var presenter: ShareSipLogPresenter
    private lateinit var viewMvx: ShareSipLogViewMvx
    private lateinit var uploadLogUri: String
    /**
     * Set only after the extras check passes. The callbacks do nothing while it is null.
     */
    private var logUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        viewMvx = ShareSipLogViewMvxImpl()
        viewMvx.registerListener(this)

        presenter = ShareSipLogPresenter(this)
        presenter.logShareState.observe(this, ::onLogShareState)

        val sipLogUri = intent.extras?.get(SIP_LOG_URI) as String?
        val actionState = intent.extras?.get(ACTION_STATE)

        // Without a log URI or an action code there is nothing to share, so the activity closes
        // before uploadLogUri is set.
        if (sipLogUri == null || actionState == null) {
            finish()
            return
        }

        // An upload address passed in the intent takes precedence over the built-in one.
        val sipLogUploadUri = intent.extras?.get(SIP_LOG_UPLOAD_URI) as String?
        uploadLogUri = sipLogUploadUri ?: UPLOAD_LOG_URL

        logUri = Uri.parse(sipLogUri)

        val shareState = when (actionState) {
            SEND_LOG_TO_DORVEZO -> ShareSipLogViewMvx.LogShareState.Posting
            // Saving starts with a file name suggested by the presenter.
            SAVE_SIP_LOG -> ShareSipLogViewMvx.LogShareState.Saving(presenter.generateDefaultFileName())
            else -> ShareSipLogViewMvx.LogShareState.Idle
        }
        viewMvx.showDialog(this, shareState)
    }

    override fun onPostLogSelected(description: String) {
        logUri?.let {
            presenter.postLog(uploadLogUri, it, description)
        }
    }

    override fun onSaveLogSelected(fileName: String) {
        logUri?.let {
            presenter.saveLog(it, fileName)
        }
    }

    /**
     * Closing the dialog closes the activity through the normal back handling.
     */
    override fun onDismiss() {
        onBackPressed()
    }

    private fun onLogShareState(logShareState: ShareSipLogViewMvx.LogShareState) {
        viewMvx.showDialog(this, logShareState)
    }
}
