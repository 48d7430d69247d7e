package cz.dorvezo.softphone.jitsi;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Which conferencing the application offers: Together (the web conferencing at
 * {@code conferencingUIHost}) or Chime meetings (enabled by the default account's {@code chimeEnabled}).
 */
public final class ConferencingUtil {

    private ConferencingUtil() {
    }

    public static boolean isEnabled() {
        return !TextUtils.isEmpty(SoftphoneGuiContext.instance().conferencingUIHost.get()) || isChimeConferencingEnabled();
    }

    public static boolean isChimeConferencingEnabled() {
        final AccountXml account = Instance.Registration.getDefaultAccount();
        return account != null && "1".equals(account.getString("chimeEnabled"));
    }
}
