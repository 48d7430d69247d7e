package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The dialogs of sharing a SIP log: posting it to the log server or saving it to a file.
 */
interface ShareSipLogViewMvx : ObservableViewMvx<ShareSipLogViewMvx.Listener?> {

    interface Listener {
        fun onPostLogSelected(description: String)
        fun onSaveLogSelected(fileName: String)
        fun onDismiss()
    }

    fun showDialog(context: Context, state: LogShareState)

    sealed class LogShareState {
        object Idle : LogShareState()
        /** asking for the description of the log to post */
        object Posting : LogShareState()
        /** asking for the name of the file to save the log to */
        data class Saving(val fileName: String) : LogShareState()
        data class Progress(val title: String?) : LogShareState()
        object PostDone : LogShareState()
        object PostError : LogShareState()
        data class SaveDone(val filePath: String?) : LogShareState()
        data class SaveError(val filePath: String?) : LogShareState()
        /** the storage permission was refused for saving to the file */
        data class PermissionError(val fileName: String) : LogShareState()
    }
}
