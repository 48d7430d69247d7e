package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * Who has to give the room password to join: nobody, guests (not the owner and moderators) or all.
 */
@JNI
enum class PasswordRequiredType {
    Unknown,
    NotRequired,
    Guests,
    All;

    fun displayName(): String = name
}
