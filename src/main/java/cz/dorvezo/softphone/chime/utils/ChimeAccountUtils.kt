/*
 * Stores and reads the Chime user id in the private "chime" shared preferences, and reads the
 * cloud user name from the engine's default account. An account counts as initialized once a
 * non-empty user id is stored; an empty or missing id counts as not initialized.
 */
package cz.dorvezo.softphone.chime.utils

import android.content.Context
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.data.ChimeAccount

private const val PREFERENCES = "chime"
private const val USER_ID = "userId"

private fun preferences() = AndroidUtil.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

val cloudUserName: String?
    get() = Instance.Registration.getDefaultAccount()?.getString("username")

fun getUserId(): String? = preferences().getString(USER_ID, null)

fun isAccountInitialized(): Boolean = !getUserId().isNullOrEmpty()

fun saveChimeAccount(account: ChimeAccount) {
    preferences().edit().putString(USER_ID, account.id).apply()
}
