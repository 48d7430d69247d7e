/*
 * Decides whether the managed call integration wizard should appear, and registers the app's
 * calling account. Four requirements are checked: phone permission, Bluetooth permission on
 * Android S and newer, overlay permission, and an existing system-managed phone account.
 * shouldShowWizard returns true only in managed mode when any of them is missing.
 */
package cz.dorvezo.forms.presenter;

import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Permissions;

public class CallIntegrationPresenter {

    public static final String OFF = "off";
    public static final String MANAGED_VALUE = "managed";
    public static final String BEST_EFFORT_VALUE = "bestEffort";

    public boolean shouldShowWizard(String integrationMode) {
        // Other modes, such as off or bestEffort, never show the wizard; the requirements are
        // checked only in managed mode.
        return MANAGED_VALUE.equals(integrationMode) && !areRequirementsSatisfied();
    }

    public boolean areRequirementsSatisfied() {
        // The checks stop at the first failure, so the account lookup runs only when all three
        // permissions are granted.
        return isPhonePermissionGranted()
                && isBluetoothPermissionGranted()
                && isOverlayPermissionGranted()
                && TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent();
    }

    public void registerCallingAccount() {
        // Returns early if an account already exists. Otherwise the telephony components are put
        // into a valid state before the managed account is ensured.
        if (TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent())
            return;

        SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        context.ensureTelephonyComponentsInValidState();
        context.ensureApplicationHasManagedAccount();
    }

    private boolean isPhonePermissionGranted() {
        return Permissions.PHONE.isGranted();
    }

    private boolean isOverlayPermissionGranted() {
        return Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    private boolean isBluetoothPermissionGranted() {
        // Below Android S no Bluetooth runtime permission is checked, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;

        return Permissions.BLUETOOTH.isGranted();
    }

}
