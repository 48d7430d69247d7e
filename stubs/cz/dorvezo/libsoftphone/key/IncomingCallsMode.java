// Stand-in for the libsoftphone engine's Java API: how the accounts receive incoming calls.
package cz.dorvezo.libsoftphone.key;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Incoming calls mode of an account, its "icm" setting: "push" (woken up by push notifications), "keepAwake"
 * (registered all the time) or "off". A disabled account receives no calls.
 */
public final class IncomingCallsMode {
    private static final String PUSH = "push";
    private static final String KEEP_AWAKE = "keepAwake";
    private static final String OFF = "off";

    private IncomingCallsMode() {
    }

    @NonNull
    public static String getEffectiveIncomingCallsMode(@NonNull AccountXml account) {
        final String disabled = account.getString("disabled");
        if ("1".equals(disabled) || "true".equals(disabled)) return OFF;
        final String mode = account.getString("icm");
        return KEEP_AWAKE.equals(mode) || OFF.equals(mode) ? mode : PUSH;
    }

    public static boolean isAnyAccountKeepAwake() {
        return isAnyAccountIn(KEEP_AWAKE);
    }

    public static boolean isAnyAccountPush() {
        return isAnyAccountIn(PUSH);
    }

    public static boolean isIncomingCallsEnabled() {
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            try (AccountXml account = Instance.Registration.getAccount(i)) {
                if (!OFF.equals(getEffectiveIncomingCallsMode(account))) return true;
            }
        }
        return false;
    }

    private static boolean isAnyAccountIn(String mode) {
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            try (AccountXml account = Instance.Registration.getAccount(i)) {
                if (mode.equals(getEffectiveIncomingCallsMode(account))) return true;
            }
        }
        return false;
    }
}
