package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The dialog fetching the Chime account on first use; asks for a display name when the account has none.
 */
interface ChimeInitializationViewMvx : ObservableViewMvx<ChimeInitializationViewMvx.Listener> {

    fun showLoading(loading: Boolean)

    fun showError(message: String = "")

    fun showDisplayNameEdit()

    interface Listener {
        fun onRefresh()

        fun onDisplayNameEdit(displayName: String)
    }
}
