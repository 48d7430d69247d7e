/*
 * Sign-in progress of a calendar account: out, signing in, in.
 */
package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

@JNI
enum class LoginState {
    LoggedOut,
    LoggingIn,
    LoggedIn
}
