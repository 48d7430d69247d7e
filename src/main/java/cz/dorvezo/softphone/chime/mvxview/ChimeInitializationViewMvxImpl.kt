/*
 * Drives the Chime initialization dialog, switching one inflated layout between a loading state,
 * an error state with a retry button and a display-name editor. Listeners get onRefresh from the
 * retry button, and onDisplayNameEdit from the edit button once the typed name passes validation.
 * Text changes arrive through onChange, which enables the edit button only while text is present.
 * Each state switch first starts a bounds transition so the visibility changes that follow are
 * animated.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeInitDialogBinding
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.util.ToastUtil

class ChimeInitializationViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<ChimeInitializationViewMvx.Listener>(),
    ChimeInitializationViewMvx, ChimeEditText.Listener {

    /**
     * Built in init and used by every method; its root becomes the rootView kept by the base
     * class.
     */
    private val viewBinding: ChimeInitDialogBinding

    init {
        viewBinding = ChimeInitDialogBinding.inflate(inflater, container, false)
        rootView = viewBinding.root
        viewBinding.chimeInitializationRetryButton.setOnClickListener {
            listeners.forEach { it.onRefresh() }
        }
        viewBinding.chimeInitializationEditButton.setOnClickListener {
            onDisplayNameEdit()
        }

        viewBinding.initAccountNameEdit.setListener(this)
        // The field starts empty, so the edit button stays disabled until onChange reports text.
        enableEditButton(false)
    }

    override fun showLoading(loading: Boolean) {
        // Loading is read from the progress bar's visibility, so a repeated call with the same
        // value does nothing; showLoading(false) while idle returns here.
        if (isLoading() == loading) return

        runTransition()
        viewBinding.initAccountView.visibility = View.VISIBLE
        viewBinding.editAccountView.visibility = View.GONE
        viewBinding.initAccountImage.setImageResource(R.drawable.ic_settings)
        viewBinding.initAccountMessage.setText(R.string.chime_initialization_account)
        viewBinding.initAccountProgress.visibility = if (loading) View.VISIBLE else View.GONE
        viewBinding.chimeInitializationRetryButton.visibility = if (loading) View.GONE else View.VISIBLE
    }

    override fun showError(message: String) {
        runTransition()
        // When already idle this returns at once, which is why the lines below set the error
        // layout themselves.
        showLoading(false)
        viewBinding.initAccountView.visibility = View.VISIBLE
        viewBinding.editAccountView.visibility = View.GONE
        viewBinding.chimeInitializationRetryButton.visibility = View.VISIBLE
        viewBinding.initAccountImage.setImageResource(R.drawable.ic_error_image)
        viewBinding.initAccountMessage.setText(R.string.chime_initialization_account_error)
    }

    override fun showDisplayNameEdit() {
        runTransition()
        showLoading(false)
        viewBinding.initAccountView.visibility = View.GONE
        viewBinding.editAccountView.visibility = View.VISIBLE
    }

    private fun isLoading(): Boolean {
        return viewBinding.initAccountProgress.visibility == View.VISIBLE
    }

    private fun enableEditButton(enable: Boolean) {
        viewBinding.chimeInitializationEditButton.alpha =
            if (enable) 1.0f else 0.3f
        viewBinding.chimeInitializationEditButton.isEnabled = enable
    }

    private fun onDisplayNameEdit() {
        val displayName = viewBinding.initAccountNameEdit.getText()
        // An invalid name is reported by toast inside validateDisplayName, and no listener is
        // called.
        if (validateDisplayName(displayName)) {
            listeners.forEach {
                it.onDisplayNameEdit(displayName)
            }
        }
    }

    /**
     * Returns false with a toast for an empty name or one containing a semicolon, such as "a;b";
     * the thrown exceptions only carry the message to the catch.
     */
    private fun validateDisplayName(displayName: String): Boolean {
        try {
            if (displayName.isEmpty()) {
                throw IllegalStateException(getString(R.string.please_enter_display_name) ?: "")
            }
            if (displayName.contains(";")) {
                throw IllegalStateException(getString(R.string.chime_meeting_display_name_not_allowed_chars_msg) ?: "")
            }
        } catch (e: IllegalStateException) {
            e.message?.let { ToastUtil.longToast(it) }
            return false
        }
        return true
    }

    override fun onChange(editText: ChimeEditText, text: String) {
        enableEditButton(text.isNullOrEmpty().not())
    }

    private fun runTransition() {
        val tb = ChangeBounds()
        tb.duration = 250L
        tb.addTarget(viewBinding.initAccountDialogContent)
        // To avoid crashes
        try {
            // Records the root so the visibility changes made right after animate over 250 ms; if
            // this throws, they apply without animation.
            TransitionManager.beginDelayedTransition(viewBinding.root, tb)
        } catch (e: Exception) {
            // ignore the crash
        }
    }
}
