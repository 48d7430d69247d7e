package cz.dorvezo.softphone.chime.utils

import android.content.Context
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.data.ChimeAccount

private const val PREFERENCES = "chime"
private const val USER_ID = "userId"

private fun preferences() = AndroidUtil.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

/**
 * The cloud username of the default account: the user's identity at the Chime backend.
 */
val cloudUserName: String?
    get() = Instance.Registration.getDefaultAccount()?.getString("username")

/**
 * @return the id of the user's Chime account, once initialized (see [saveChimeAccount])
 */
fun getUserId(): String? = preferences().getString(USER_ID, null)

/**
 * @return true if the user's Chime account was initialized: fetched from the backend with a display name
 */
fun isAccountInitialized(): Boolean = !getUserId().isNullOrEmpty()

/**
 * Remembers the initialized Chime account of the user.
 */
fun saveChimeAccount(account: ChimeAccount) {
    preferences().edit().putString(USER_ID, account.id).apply()
}
