/*
 * Asks ChimeMeetingHandler for the Chime account and exposes the outcome and a busy flag as
 * LiveData for the view to observe. initAccount must run first, because updateDisplayName works on
 * the account in the last result and does nothing until a result with data has arrived. Each
 * request sets the busy flag at once with value, which needs the main thread. It clears the flag
 * with postValue from the handler's callback. saveAccount passes an account to saveChimeAccount.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.ali.Json
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.utils.saveChimeAccount

/**
 * Fetches the Chime account on first use, sets its display name if it has none, and keeps it on the device.
 */
class ChimeInitializationPresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<ChimeInitializationPresenter.Listener>(lifecycleOwner) {

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    /**
     * The account is kept together with the handler's status info, so a failed fetch also reaches
     * observers of account.
     */
    private val accountResult = MutableLiveData<ChimeMeetingHandler.Result<ChimeAccount>>()
    private val isFetching = MutableLiveData(false)

    val account: LiveData<ChimeMeetingHandler.Result<ChimeAccount>>
        get() = accountResult

    val fetching: LiveData<Boolean>
        get() = isFetching

    fun initAccount() {
        isFetching.value = true
        meetingHandler.getAccount(true) { chimeAccount, info ->
            isFetching.postValue(false)
            accountResult.postValue(ChimeMeetingHandler.Result(chimeAccount, info))
        }
    }

    fun updateDisplayName(displayName: String) {
        val current = accountResult.value?.data ?: return
        isFetching.value = true
        meetingHandler.updateAccount(
            current.id,
            arrayOf(FieldChange("displayName", Json(displayName))),
            current.version
        ) { chimeAccount, info ->
            isFetching.postValue(false)
            accountResult.postValue(ChimeMeetingHandler.Result(chimeAccount, info))
        }
    }

    fun saveAccount(account: ChimeAccount) {
        saveChimeAccount(account)
    }

    interface Listener
}
