// Stand-in for the libsoftphone engine's Java API: whether the user is logged in to an online contact source.
package cz.dorvezo.libsoftphone.contacts;

public enum LoginState {
    LoggedOut,
    LoggedIn
}
