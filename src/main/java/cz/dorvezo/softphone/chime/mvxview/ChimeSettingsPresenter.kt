/*
 * Backs the settings screen with the Chime account, a calendar provider built from the lifecycle
 * owner, and a private preferences file. On construction it requests the account and publishes it
 * only when the request succeeds. processUserData turns the view's edits into FieldChange entries
 * against that account and stores the chosen calendar's owner account. getStoredCalendar later
 * reads that value back and finds the calendar through the provider.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProvider
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CalendarSingInData
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CloudUserData

/**
 * Chime settings: the account (display name, join muted), the calendar meetings are scheduled in
 * (kept on the device) and the calendar sign-ins. Must be created before the owner is started.
 */
class ChimeSettingsPresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<ChimeSettingsPresenter.Listener>() {

    private val calendarProvider: ChimeCalendarProvider =
        ChimeCalendarProviders.createProviderInterface(lifecycleOwner)
    private val account = MutableLiveData<ChimeAccount>()

    val userAccount: LiveData<ChimeAccount>
        get() = account

    val calendarsInfo: LiveData<CalendarsStateInfo>
        get() = calendarProvider.getCalendarsInfo()

    init {
        ChimeMeetingHandler.getInstance().getAccount(true) { chimeAccount, info ->
            if (info.success) {
                account.postValue(chimeAccount)
            }
        }
    }

    fun processUserData(userData: CloudUserData?): List<FieldChange> {
        val chimeAccount = account.value
        // Without both the edited data and a loaded account there is nothing to compare, so no
        // changes are returned.
        if (userData == null || chimeAccount == null) {
            return emptyList()
        }
        // The calendar is saved on the device right away, whether or not any field changes, and
        // never becomes a FieldChange. A null calendar keeps the stored value.
        userData.calendar?.let { storeCalendarAccount(it.ownerAccount) }
        val changes = mutableListOf<FieldChange>()
        // An empty or unchanged name produces no change. Example: an account "A" that is not
        // muted, edited to "B" and muted, gives displayName and then joinAsMuted.
        if (userData.displayName.isNotEmpty() && userData.displayName != chimeAccount.displayName) {
            changes.add(FieldChange("displayName", Json(userData.displayName)))
        }
        if (userData.joinAsMuted != chimeAccount.joinAsMuted) {
            changes.add(FieldChange("joinAsMuted", Json(userData.joinAsMuted)))
        }
        return changes
    }

    suspend fun getStoredCalendar(): ChimeCalendar? = getStoredCalendar(calendarProvider)

    fun getCalendarsToSignIn(): Collection<CalendarSingInData> {
        // The types come from the current calendars info, or none before it has a value. Sorting
        // by enum ordinal keeps the rows in declaration order.
        val types = calendarsInfo.value?.states?.keys ?: emptySet()
        return types.sortedBy { it.ordinal }
            .map { CalendarSingInData(it, calendarProvider.isSignedIn(it)) }
    }

    fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit) {
        calendarProvider.getUserCalendars(callback)
    }

    fun signInCalendar(type: CalendarType) {
        calendarProvider.signInCalendar(type)
    }

    fun signOutCalendar(type: CalendarType) {
        calendarProvider.signOutCalendar(type)
    }

    interface Listener

    companion object {
        private const val PREFERENCES = "chime_settings"
        private const val CALENDAR_ACCOUNT = "calendar_account"

        /**
         * Reads the saved owner account from the chime_settings preferences; returns null when
         * none was stored.
         */
        fun getStoredCalendarAccount(): String? =
            AndroidUtil.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(CALENDAR_ACCOUNT, null)

        suspend fun getStoredCalendar(calendarProvider: ChimeCalendarProvider): ChimeCalendar? {
            val calendarAccount = getStoredCalendarAccount() ?: return null
            return calendarProvider.findCalendar(calendarAccount)
        }

        private fun storeCalendarAccount(calendarAccount: String) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read straight after sees the new value.
            AndroidUtil.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(CALENDAR_ACCOUNT, calendarAccount).apply()
        }
    }
}
