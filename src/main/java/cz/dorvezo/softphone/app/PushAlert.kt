/*
 * Builds an alert from a push message, fixing its type, display text, data map and priority at
 * construction. parse looks the alert key up as a string resource. When one exists, the key picks
 * the type and the format argument (contact or account name) from the data map. Otherwise the raw
 * key becomes the text with type DEFAULT.
 */
package cz.dorvezo.softphone.app

import com.google.firebase.messaging.RemoteMessage

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.event.StreamParty

/**
 * Alert parsed from a push message, with its text resolved from string resources when available.
 */
class PushAlert private constructor(val type: AlertType, val message: String, val data: Map<String, String>, val priority: Int) {

    /**
     * Each constant holds the key compared with the push alert string; from maps unknown keys to
     * DEFAULT.
     */
    enum class AlertType(val type: String) {

        CALL_MISSED("incoming_call_missed"),
        CALL_ANSWERED_ELSEWHERE("incoming_call_answered_elsewhere"),
        ACCOUNT_EXPIRED("push_account_expired"),

        DEFAULT("default");

        companion object {
            fun from(alert: String): AlertType {
                return values().find { it.type == alert } ?: DEFAULT
            }
        }
    }

    /**
     * Reads "s" when present; only otherwise falls back to "s_elsewhere", which may also be null.
     */
    val selector: String?
        get() = data[if (data["s"] != null) "s" else "s_elsewhere"]

    companion object {

        private val LOG = Log(PushAlert::class.java)

        fun parse(alert: String, message: RemoteMessage): PushAlert{
            val stringId = AndroidUtil.getResources().getIdentifier(alert, "string", AndroidUtil.getApplicationId())
            val data = message.data
            // A zero identifier means no string resource is named after the alert key.
            return if (stringId != 0) {
                when (AlertType.from(alert)) {
                    AlertType.CALL_MISSED -> {
                        PushAlert(AlertType.CALL_MISSED, AndroidUtil.getResources().getString(stringId, parseContactName(data)), data, message.priority)
                    }
                    AlertType.CALL_ANSWERED_ELSEWHERE -> {
                        PushAlert(AlertType.CALL_ANSWERED_ELSEWHERE, AndroidUtil.getResources().getString(stringId, parseContactName(data)), data, message.priority)
                    }
                    AlertType.ACCOUNT_EXPIRED -> {
                        PushAlert(AlertType.ACCOUNT_EXPIRED, AndroidUtil.getResources().getString(stringId, parseAccountName(data)), data, message.priority)
                    }
                    else -> {
                        // An unrecognised key that still names a resource uses its text without
                        // format arguments.
                        PushAlert(AlertType.DEFAULT, AndroidUtil.getResources().getString(stringId), data, message.priority)
                    }
                }
            } else {
                LOG.debug("External alert resource : $alert")
                PushAlert(AlertType.DEFAULT, alert, data, message.priority)
            }
        }

        private fun parseContactName(data: Map<String, String>): String {
            val c = data["c"]
            // Missing or empty "c" throws IllegalArgumentException, so parse fails for missed or
            // elsewhere alerts without it.
            require(!(c == null || c.isEmpty())) { "Missing remote contact name in push data map." }
            // Keeps the part before the first '@', e.g. "alice@host" becomes "alice"; values
            // without '@' stay whole.
            var contact = "${c!!.substringBefore('@')}"
            StreamParty().apply {
                currentTransportUri = contact
                match(null)
                // A non-empty matched display name replaces the stripped address.
                if (!displayName.isNullOrEmpty()) displayName?.run { contact = this }
            }
            return contact
        }

        private fun parseAccountName(data: Map<String, String>): String {
            val c = data["account"]
            require(!(c == null || c.isEmpty())) { "Missing account name in push data map." }
            return c!!
        }
    }
}
