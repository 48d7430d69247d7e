/*
 * Shows one modal dialog at a time for the steps of sharing a log: prompting for a description to
 * post, prompting for a file name to save, reporting success or failure, asking to retry after a
 * permission error, and showing progress. showDialog picks a builder by the LogShareState subtype,
 * then creates, styles and shows the dialog and keeps it so the next call can dismiss it first.
 * The user's choices go back out through the listeners held by BaseObservableViewMvx as
 * onPostLogSelected, onSaveLogSelected or onDismiss.
 */
package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Application
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvx.Listener
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvx.LogShareState
import cz.dorvezo.gui.R
import cz.dorvezo.util.ViewUtil

class ShareSipLogViewMvxImpl : BaseObservableViewMvx<Listener?>(), ShareSipLogViewMvx {
    /**
     * Holds the most recently shown dialog; it is replaced on each successful showDialog but never
     * reset to null here, so it may refer to a dialog the user has already closed.
     */
    private var currentDialog: DialogInterface? = null
    override fun showDialog(context: Context, state: LogShareState) {
        // Dismissing first keeps at most one of these dialogs on screen; for example, going from
        // Posting to Progress swaps the description prompt for the progress dialog.
        if (currentDialog != null) {
            currentDialog!!.dismiss()
        }
        val builder: AlertDialog.Builder
        if (state is LogShareState.Posting) {
            builder = getPostingDialog(context)
        } else if (state is LogShareState.Saving) {
            builder = getSavingDialog(state.fileName, context)
        } else if (state is LogShareState.PostDone) {
            builder = getPostDoneDialog(context)
        } else if (state is LogShareState.SaveDone) {
            builder = getSaveDoneDialog(state.filePath, context)
        } else if (state is LogShareState.PostError) {
            builder = getPostErrorDialog(context)
        } else if (state is LogShareState.SaveError) {
            builder = getSaveErrorDialog(state.filePath, context)
        } else if (state is LogShareState.PermissionError) {
            builder = getPermissionErrorDialog(state.fileName, context)
        } else if (state is LogShareState.Progress) {
            builder = getProgressDialog(state.title, context)
        } else {
            // An unmatched state still leaves the previous dialog dismissed, and currentDialog
            // keeps pointing at it.
            return
        }
        val dialog = builder.create()
        // The font is applied to the created dialog before it is shown, so the builder alone is
        // not enough here.
        ViewUtil.applyFontToDialog(dialog)
        dialog.show()
        currentDialog = dialog
    }

    private fun getPostingDialog(context: Context): AlertDialog.Builder {
        // The click listener captures this field and reads its text at click time, so listeners
        // get whatever the user typed, including an empty string.
        val input = EditText(context)
        input.typeface = Application.instance().defaultFont
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> for (listener in listeners!!) {
                    listener!!.onPostLogSelected(input.text.toString())
                }
                DialogInterface.BUTTON_NEGATIVE -> for (listener in listeners!!) {
                    listener!!.onDismiss()
                }
                else -> {}
            }
            dialog.dismiss()
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.description)
        dialog.setMessage(R.string.please_enter_description)
        dialog.setPositiveButton(R.string.send, onClickListener)
        dialog.setNegativeButton(android.R.string.cancel, onClickListener)
        dialog.setView(input)
        dialog.setCancelable(true)
        // Back press or an outside touch cancels the dialog, and it is reported as onDismiss, the
        // same as the Cancel button.
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    private fun getSavingDialog(fileName: String?, context: Context): AlertDialog.Builder {
        val input = EditText(context)
        input.typeface = Application.instance().defaultFont
        // The suggested name is only a starting value; onSaveLogSelected receives the edited text,
        // not fileName.
        input.setText(fileName)
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> for (listener in listeners!!) {
                    listener!!.onSaveLogSelected(input.text.toString())
                }
                DialogInterface.BUTTON_NEGATIVE -> for (listener in listeners!!) {
                    listener!!.onDismiss()
                }
                else -> {}
            }
            dialog.dismiss()
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.save)
        dialog.setMessage(R.string.please_enter_filename)
        dialog.setPositiveButton(R.string.save, onClickListener)
        dialog.setNegativeButton(android.R.string.cancel, onClickListener)
        dialog.setView(input)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    private fun getPostDoneDialog(context: Context): AlertDialog.Builder {
        // The only button is OK, so any click means onDismiss; the builder's default button
        // handling closes the dialog.
        val onClickListener = DialogInterface.OnClickListener { _, _->
            for (listener in listeners!!) {
                listener!!.onDismiss()
            }
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.post_log_success_title)
        dialog.setMessage(R.string.post_log_success)
        dialog.setPositiveButton(android.R.string.ok, onClickListener)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    private fun getSaveDoneDialog(filePath: String?, context: Context): AlertDialog.Builder {
        val onClickListener = DialogInterface.OnClickListener { _, _->
            for (listener in listeners!!) {
                listener!!.onDismiss()
            }
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.saved)
        // filePath is inserted into the save_log_done format string, so a null path is formatted
        // as text rather than rejected.
        dialog.setMessage(
            AndroidUtil.getResources().getString(R.string.save_log_done, filePath)
        )
        dialog.setPositiveButton(android.R.string.ok, onClickListener)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    private fun getPostErrorDialog(context: Context): AlertDialog.Builder {
        val onClickListener = DialogInterface.OnClickListener { _, _->
            for (listener in listeners!!) {
                listener!!.onDismiss()
            }
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.post_log_failed_title)
        // The failure message has the support email address from GuiContext filled into the
        // post_log_failed text.
        dialog.setMessage(
            AndroidUtil.getResources()
                .getString(R.string.post_log_failed, GuiContext.instance().supportEmail.get())
        )
        dialog.setPositiveButton(android.R.string.ok, onClickListener)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    private fun getSaveErrorDialog(filePath: String?, context: Context): AlertDialog.Builder {
        val onClickListener = DialogInterface.OnClickListener { _, _->
            for (listener in listeners!!) {
                listener!!.onDismiss()
            }
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.error)
        dialog.setMessage(
            AndroidUtil.getResources().getString(R.string.save_log_error, filePath)
        )
        dialog.setPositiveButton(android.R.string.ok, onClickListener)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    private fun getPermissionErrorDialog(
        fileName: String,
        context: Context
    ): AlertDialog.Builder {
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> for (listener in listeners!!) {
                    // Retry sends the same fileName from the PermissionError state again rather
                    // than asking the user for a new one.
                    listener!!.onSaveLogSelected(fileName)
                }
                DialogInterface.BUTTON_NEGATIVE -> for (listener in listeners!!) {
                    listener!!.onDismiss()
                }
                else -> {}
            }
            dialog.dismiss()
        }
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.error)
        dialog.setMessage(R.string.save_log_permission_error)
        dialog.setPositiveButton(R.string.retry, onClickListener)
        dialog.setNegativeButton(android.R.string.cancel, onClickListener)
        // Back press and outside touch cannot close this dialog, so the user has to pick Retry or
        // Cancel, and the cancel listener below runs only if the dialog is cancelled in code.
        dialog.setCancelable(false)
        dialog.setOnCancelListener { for (listener in listeners!!) listener!!.onDismiss() }
        return dialog
    }

    /**
     * The progress dialog has no buttons or listeners and cannot be cancelled, so it stays up
     * until a later showDialog call dismisses it through currentDialog.
     */
    private fun getProgressDialog(title: String?, context: Context): AlertDialog.Builder {
        val dialog = ViewUtil.createProgressDialog(
            context, title,
            null
        )
        dialog.setCancelable(false)
        return dialog
    }
}
