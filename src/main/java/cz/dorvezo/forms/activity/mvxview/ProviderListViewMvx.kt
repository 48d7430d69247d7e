package cz.dorvezo.forms.activity.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The list of the providers the user may pick an account from, with buttons for a plain SIP or GSM account.
 */
interface ProviderListViewMvx : ObservableViewMvx<ProviderListViewMvx.Listener> {

    interface Listener {
        fun onNewSipAccountClicked()
        fun onNewGsmAccountClicked()
        fun onProviderSelected(provider: ProviderItem)
        fun onProvidersRefreshRequested()
    }

    data class ProviderItem(val title: String, val iconUrl: String, val xml: String, val hash: String)

    fun showLoadingProviders(show: Boolean)

    fun showProviders(providers: Collection<ProviderItem>)
}
