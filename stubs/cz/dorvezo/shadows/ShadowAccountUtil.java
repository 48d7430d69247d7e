// Stand-in for the libsoftphone engine's side of AccountUtil (its native account template).
package cz.dorvezo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * The engine's account template: a SIP account with the given title, its other values left to their defaults.
 */
@Implements(className = "cz.dorvezo.util.AccountUtil")
public class ShadowAccountUtil {
    @Implementation
    public static AccountXml getAccountWithTemplateDefaults(String accountName) {
        final Map<String, String> values = new LinkedHashMap<>();
        values.put("type", "sip");
        values.put("title", accountName);
        return new AccountXml(Xml.toXml("account", values));
    }
}
