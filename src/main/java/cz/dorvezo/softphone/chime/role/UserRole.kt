package cz.dorvezo.softphone.chime.role

import cz.dorvezo.ali.JNI

/**
 * Role of a user in a meeting. The backend gives each Chime attendee an external user id "ROLE#accountId".
 */
@JNI
enum class UserRole {
    NONE,
    MODERATOR,
    OWNER,
    RECORDER;

    companion object {
        private const val SEPARATOR = '#'

        @JvmStatic
        fun from(externalUserId: String): UserRole =
            values().firstOrNull { externalUserId.substringBefore(SEPARATOR) == it.name } ?: NONE
    }
}
