/*
 * Downloads a provider list as XML, turns each "account" element into a ProviderItem off the main
 * thread, and publishes the result through LiveData, with a second LiveData flagging a load in
 * progress. loadProviders sets that flag, launches in the owner's lifecycle scope and clears it
 * once parsing ends, showing a toast when the download returns nothing. searchProviders filters
 * the last published list in memory.
 */
package cz.dorvezo.forms.activity.mvxview

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.ProviderItem
import cz.dorvezo.gui.R
import cz.dorvezo.util.LocaleUtil
import cz.dorvezo.util.ProviderContentDownloader
import cz.dorvezo.util.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProviderListPresenter(owner: LifecycleOwner) :
    BaseObservablePresenterMvx<ProviderListPresenter.Listener>(owner) {

    interface Listener

    companion object {
        private val LOG = Log(ProviderListPresenter::class.java)
    }

    private val providerLoader: ProviderContentDownloader = ProviderContentDownloader(
        "https://provider.example/api/accounts", GuiContext.instance().userAgent
    )
    /**
     * Starts as an empty list and is only ever assigned non-null lists, which the non-null
     * assertions in searchProviders rely on.
     */
    private val providerListData = MutableLiveData(emptyList<ProviderItem>())
    private val loadingProgress = MutableLiveData(false)

    private val loadingScope: LifecycleCoroutineScope = owner.lifecycleScope

    val providerList: LiveData<List<ProviderItem>> get() = providerListData

    fun getLoadingProgress(): LiveData<Boolean> = loadingProgress

    /**
     * A null or empty query returns the whole list; otherwise title and query are lowercased with
     * the same locale, so the query "ab" matches the title "Cabin".
     */
    fun searchProviders(queryString: String?): List<ProviderItem> {
        return when {
            queryString.isNullOrEmpty() -> 
                providerListData.value!!
            else -> 
                providerListData.value!!.filter {
                    it.title.lowercase(LocaleUtil.getDefaultFormatLocale()).contains(
                        queryString.lowercase(LocaleUtil.getDefaultFormatLocale())
                    )
                }
        }
    }

    fun loadProviders() {
        // prevent repeated loading
        if (isLoadingProviders()) return

        // Set before launching, so a second call made before the coroutine finishes is rejected by
        // the guard above.
        loadingProgress.value = true

        loadingScope.launch {
            val providers: List<ProviderItem>? = loadProvidersInternal()
            // Runs after withContext returns to the lifecycle scope's main dispatcher, where
            // LiveData values can be set directly.
            loadingProgress.value = false
            if (providers != null) {
                providerListData.value = providers
            } else {
                ToastUtil.longToast(R.string.can_not_read_providers)
            }
        }
    }

    /**
     * Returns null only when the download yields nothing; malformed entries are logged and
     * skipped, so an empty list still counts as success.
     */
    private suspend fun loadProvidersInternal(): List<ProviderItem>? {
        return withContext(Dispatchers.IO) {
            val providers = mutableListOf<ProviderItem>()

            // fetch list from server
            val accountsXML = providerLoader.downloadXml() ?: return@withContext null

            // Children with any other name are ignored.
            accountsXML.children.forEach { providerXML ->
                if (providerXML.name == "account") {
                    try {
                        providers.add(parseProvider(providerXML))
                    } catch (ex: IllegalArgumentException) {
                        LOG.error("Error getting provider : %s", ex.message)
                    }
                }
            }
            return@withContext providers
        }
    }

    private fun isLoadingProviders() = loadingProgress.value == true

    @Throws(IllegalArgumentException::class)
    private fun parseProvider(provider: Xml): ProviderItem {
        val name = provider.getChildValue("title")
            ?: throw IllegalArgumentException("missing provider title")
        val icon = provider.getChildValue("icon")
            ?: throw IllegalArgumentException("missing provider icon")
        val hash = provider.getChildValue("json")
            ?: throw IllegalArgumentException("missing provider json")
        val xml = provider.toString()
        return ProviderItem(name, icon, xml, hash)
    }
}
