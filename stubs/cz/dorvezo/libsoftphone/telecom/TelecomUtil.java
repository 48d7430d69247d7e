// Stand-in for the libsoftphone engine: helpers around Android's TelecomManager and the app's calling accounts.
package cz.dorvezo.libsoftphone.telecom;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import cz.dorvezo.ali.AndroidUtil;

@SuppressLint("MissingPermission")
public final class TelecomUtil {
    private static final String ACCOUNT_ID_SYSTEM = "system";
    private static final String ACCOUNT_ID_SELF = "self";

    private TelecomUtil() {
    }

    private static TelecomManager telecom() {
        return (TelecomManager) AndroidUtil.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
    }

    public static boolean canSupportCallIntegration() {
        return AndroidUtil.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)
                && telecom() != null;
    }

    public static Intent getCallingAccountListScreenIntent() {
        return new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The app's own phone accounts that pass the filter; empty when they cannot be read. */
    public static Optional<List<PhoneAccountHandle>> filterPhoneAccountHandles(Predicate<PhoneAccountHandle> filter) {
        try {
            final List<PhoneAccountHandle> result = new ArrayList<>();
            final String pkg = AndroidUtil.getApplicationContext().getPackageName();
            for (PhoneAccountHandle handle : telecom().getSelfManagedPhoneAccounts()) {
                if (handle.getComponentName().getPackageName().equals(pkg) && filter.test(handle)) result.add(handle);
            }
            for (PhoneAccountHandle handle : telecom().getCallCapablePhoneAccounts()) {
                if (handle.getComponentName().getPackageName().equals(pkg) && filter.test(handle) && !result.contains(handle)) result.add(handle);
            }
            return Optional.of(result);
        } catch (SecurityException | NullPointerException e) {
            return Optional.empty();
        }
    }

    public static Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle() {
        return filterPhoneAccountHandles(h -> ACCOUNT_ID_SYSTEM.equals(h.getId())).flatMap(l -> l.stream().findFirst())
                .filter(h -> {
                    final PhoneAccount account = telecom().getPhoneAccount(h);
                    return account != null && account.isEnabled();
                });
    }

    public static Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle() {
        return filterPhoneAccountHandles(h -> ACCOUNT_ID_SELF.equals(h.getId())).flatMap(l -> l.stream().findFirst());
    }

    /** Registers the app's calling account: self-managed (own call UI) or system-managed (the system's call UI). */
    public static void registerCallingAccount(Context context, String label, String description, Icon icon,
                                              ComponentName connectionService, boolean selfManaged) {
        final PhoneAccountHandle handle = new PhoneAccountHandle(connectionService, selfManaged ? ACCOUNT_ID_SELF : ACCOUNT_ID_SYSTEM);
        final PhoneAccount account = PhoneAccount.builder(handle, label)
                .setShortDescription(description)
                .setIcon(icon)
                .setCapabilities(selfManaged ? PhoneAccount.CAPABILITY_SELF_MANAGED : PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build();
        ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).registerPhoneAccount(account);
    }

    public static void unregisterAllCallingAccounts(Context context) {
        final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        filterPhoneAccountHandles(h -> true).ifPresent(list -> list.forEach(tm::unregisterPhoneAccount));
    }

    /** The SIM accounts of the device (phone accounts of other apps able to place calls). */
    public static Optional<List<PhoneAccountHandle>> getAndroidPhoneAccountHandles() {
        try {
            final List<PhoneAccountHandle> result = new ArrayList<>();
            final String pkg = AndroidUtil.getApplicationContext().getPackageName();
            for (PhoneAccountHandle handle : telecom().getCallCapablePhoneAccounts()) {
                if (!handle.getComponentName().getPackageName().equals(pkg)) result.add(handle);
            }
            return Optional.of(result);
        } catch (SecurityException | NullPointerException e) {
            return Optional.empty();
        }
    }

    public static CharSequence[] getAccountNamesForHandles(Context context, PhoneAccountHandle[] handles) {
        final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        final CharSequence[] names = new CharSequence[handles.length];
        for (int i = 0; i < handles.length; i++) {
            final PhoneAccount account = tm.getPhoneAccount(handles[i]);
            names[i] = account != null ? account.getLabel() : handles[i].getId();
        }
        return names;
    }

    public static void callWithAccount(Uri uri, PhoneAccountHandle handle) {
        final Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        telecom().placeCall(uri, extras);
    }

    public static boolean isEmergencyNumber(Uri uri) {
        return PhoneNumberUtils.isEmergencyNumber(uri.getSchemeSpecificPart());
    }

    public static void performEmergencyCall(Uri uri) {
        telecom().placeCall(uri, new Bundle());
    }

    /** Whether a call of another app (e.g. a GSM call) is going on. */
    public static boolean hasExternalCall() {
        try {
            return telecom().isInCall() && (ConnectionService.getInstance() == null || ConnectionService.getInstance().getAllConnectionsArray().length == 0);
        } catch (SecurityException e) {
            return false;
        }
    }
}
