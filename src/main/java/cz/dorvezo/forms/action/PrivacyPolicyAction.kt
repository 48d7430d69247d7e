package cz.dorvezo.forms.action

import cz.dorvezo.ali.Json
import cz.dorvezo.util.Types

/**
 * Opens the privacy policy, e.g. {"type": "privacy-policy", "url": "..."}: the app's own policy when no URL is
 * given, none (unavailable) when it is empty.
 */
class PrivacyPolicyAction(private val dict: Json.Dict) : PolicyLinkAction(dict) {
    override fun execute() = openUrl(Types.getString(dict.get("url"), getDefaultAddress()))
}
