/*
 * Collects a meeting password in a dialog and passes the typed text to the callback given at
 * construction. The callback lives only in a field, so an instance recreated through the
 * no-argument constructor has none and closes itself.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MeetingPasswordBinding
import cz.dorvezo.util.ViewUtil

class RequestPasswordFragment() : DialogFragment() {

    companion object {
        const val TAG = "RequestPasswordFragment"
    }

    /**
     * This field is not part of the saved fragment state, so it stays null after the system
     * recreates the fragment.
     */
    private var callback: ((String) -> Unit)? = null

    constructor(callback: (String) -> Unit) : this() {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restored by the system without the join that asked for it
        if (callback == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The binding is inflated with no parent view because the AlertDialog hosts its root.
        val binding = MeetingPasswordBinding.inflate(LayoutInflater.from(requireContext()))
        val passwordView = binding.passwordView

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_required_password)
            .setView(binding.root)
            .setPositiveButton(R.string.continue_lbl) { _, _ -> callback?.invoke(passwordView.text.toString()) }
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        ViewUtil.setDialogShowListener(dialog)

        return dialog
    }
}
