/*
 * Drives sending or saving a SIP log for a view and publishes progress and outcome through a
 * LiveData of LogShareState. postLog and saveLog both refuse to start while the state is Progress.
 * Each then sets a Progress state with a localized message, does its work off the main thread in
 * the owner's lifecycle scope, and posts the resulting state back. Saving first requests the
 * external storage write permission.
 */
package cz.dorvezo.forms.activity.mvxview

import android.Manifest
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.generateDeviceLogDefaultFileName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareSipLogPresenter(
    owner: LifecycleOwner,
) : BaseObservablePresenterMvx<ShareSipLogPresenter.Listener>(owner) {

    interface Listener

    /**
     * Coroutines launched here are cancelled when the owner is destroyed, so a late result is then
     * never posted.
     */
    private val loadingScope = owner.lifecycleScope

    private val mutableLogShareState = MutableLiveData<ShareSipLogViewMvx.LogShareState>()
    val logShareState: LiveData<ShareSipLogViewMvx.LogShareState> = mutableLogShareState

    fun generateDefaultFileName(): String = generateDeviceLogDefaultFileName()

    fun postLog(
        uploadUri: String,
        uri: Uri,
        description: String,
    ) {
        // A repeated request during Progress is ignored; any other state, including no value yet,
        // lets a new one start.
        if (mutableLogShareState.value is ShareSipLogViewMvx.LogShareState.Progress) {
            return
        }
        loadingScope.launch {
            // lifecycleScope runs on the main dispatcher, so Progress is published before the
            // upload moves to IO.
            mutableLogShareState.value = ShareSipLogViewMvx.LogShareState.Progress(AndroidUtil.getResources().getString(R.string.post_log_sending))

            // The user agent is null when no GuiContext instance exists and is passed on
            // unchanged.
            val userAgent = GuiContext.peekInstance()?.userAgent
            val result = postLogInternal(uploadUri, uri, description, userAgent)
            mutableLogShareState.value = result
        }
    }

    private suspend fun postLogInternal(
        urlTemplate: String,
        autoAttachDestinationUri: Uri,
        description: String,
        userAgent: String?,
    ): ShareSipLogViewMvx.LogShareState = withContext(Dispatchers.IO) {
        postLogInternalWork(urlTemplate, autoAttachDestinationUri, description, userAgent)
    }

    fun saveLog(uri: Uri, fileName: String) {
        if (mutableLogShareState.value is ShareSipLogViewMvx.LogShareState.Progress) {
            return
        }

        // Request the permission
        Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .request { _, status ->
                if (status == Permission.Status.Granted) {
                    saveLogInternal(uri, fileName)
                } else {
                    // Any status other than Granted ends in an error state that carries the
                    // requested file name.
                    mutableLogShareState.value = ShareSipLogViewMvx.LogShareState.PermissionError(fileName)
                }
            }
    }

    private fun saveLogInternal(autoAttachSourceUri: Uri, defaultFileName: String) {
        loadingScope.launch {
            mutableLogShareState.value = ShareSipLogViewMvx.LogShareState.Progress(AndroidUtil.getResources().getString(R.string.save_dot))

            // Building the result runs on the Default dispatcher; the state is assigned after
            // resuming on main.
            val result = withContext(Dispatchers.Default) {
                buildLogShareState(autoAttachSourceUri, defaultFileName)
            }
            mutableLogShareState.value = result
        }
    }

}
