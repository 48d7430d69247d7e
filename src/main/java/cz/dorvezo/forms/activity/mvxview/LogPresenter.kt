/*
 * Holds a provider's logs and a loading flag as LiveData. It loads the logs in a coroutine on the
 * main-thread scope, and that scope is cancelled when the owner is destroyed.
 */
package cz.dorvezo.forms.activity.mvxview

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.util.LogData
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Loads the logs of a [LogProvider] for the log viewer.
 */
class LogPresenter(
    owner: LifecycleOwner,
    private val provider: LogProvider,
) : BaseObservablePresenterMvx<LogPresenter.Listener>(owner) {

    interface Listener

    interface LogProvider {
        suspend fun provideLogs(): List<LogData>
        fun clearLogs()
    }

    private val scope = MainScope()
    private val logsData = MutableLiveData<List<LogData>>(emptyList())
    private val loadingData = MutableLiveData(false)
    private var loading: Job? = null

    val logs: LiveData<List<LogData>> get() = logsData
    val isLoading: LiveData<Boolean> get() = loadingData

    override fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            scope.cancel()
        }
    }

    fun loadLogs() {
        // A call made while a load is still running is ignored, so only one load runs at a time.
        if (loading?.isActive == true) return
        loadingData.value = true
        loading = scope.launch {
            try {
                logsData.value = provider.provideLogs()
            } finally {
                loadingData.value = false
            }
        }
    }

    fun cancelLoading() {
        loading?.cancel()
    }

    fun clearLogs() {
        provider.clearLogs()
        // The shown logs are emptied right away, without asking the provider again.
        logsData.value = emptyList()
    }
}
