/*
 * Shows a dialog that loads the Chime account through the presenter and decides from the result
 * whether it can close. The presenter's account and fetching streams drive the view: fetching
 * toggles the loading indicator, and each account result either asks for a display name, saves the
 * account and dismisses, or shows an error. Refresh and display-name edits from the view go back
 * to the presenter.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationViewMvxImpl

class ChimeInitializationDialog : DialogFragment(), ChimeInitializationViewMvx.Listener {

    private lateinit var presenter: ChimeInitializationPresenter

    private lateinit var viewMvx: ChimeInitializationViewMvx

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        viewMvx = ChimeInitializationViewMvxImpl(inflater, container)
        presenter = ChimeInitializationPresenter(this)

        viewMvx.registerListener(this)

        // Both observers use viewLifecycleOwner, so they are tied to this view's lifetime rather
        // than the fragment's.
        presenter.account.observe(viewLifecycleOwner, ::onAccountResult)
        presenter.fetching.observe(viewLifecycleOwner, ::showLoading)

        // The observers are attached before the first fetch starts, so its result reaches
        // onAccountResult.
        presenter.initAccount()

        return viewMvx.rootView
    }

    override fun onRefresh() {
        presenter.initAccount()
    }

    override fun onDisplayNameEdit(displayName: String) {
        presenter.updateDisplayName(displayName)
    }

    /**
     * A successful result with an empty display name keeps the dialog open with the name editor
     * shown. A non-empty name saves the account and closes the dialog. A failure shows the error
     * state, from which onRefresh fetches again.
     */
    private fun onAccountResult(result: ChimeMeetingHandler.Result<ChimeAccount>) {
        if (result.info.success) {
            with(result.data) {
                if (displayName.isEmpty()) {
                    viewMvx.showDisplayNameEdit()
                } else {
                    presenter.saveAccount(this)
                    dismiss()
                }
            }
        } else {
            viewMvx.showError()
        }
    }

    private fun showLoading(show: Boolean) {
        viewMvx.showLoading(show)
    }
}
