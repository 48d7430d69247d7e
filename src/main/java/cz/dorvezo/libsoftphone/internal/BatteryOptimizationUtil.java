/*
 * Checks whether the app is exempt from battery optimization and builds an Intent for changing
 * that. getIgnoreIntent prefers the direct per-app request, falls back to the general settings
 * list, and finally returns an empty Intent, so the result is never null.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Battery optimization (doze) exemption of the app.
 */
public class BatteryOptimizationUtil {
    /**
     * Protected rather than private, so the class can be subclassed though all its members are
     * static.
     */
    protected BatteryOptimizationUtil() {
    }

    public static boolean isIgnoring() {
        final Context context = AndroidUtil.getApplicationContext();
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        // Returns false when no PowerManager is available.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static Intent getIgnoreIntent() {
        final Context context = AndroidUtil.getApplicationContext();
        final PackageManager packageManager = context.getPackageManager();
        // The direct request is offered only with the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        // permission granted and an activity that resolves it.
        if (context.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED) {
            final Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.fromParts("package", context.getPackageName(), null));
            if (request.resolveActivity(packageManager) != null) {
                return request;
            }
        }
        final Intent settings = getManageIntent();
        if (settings.resolveActivity(packageManager) != null) {
            return settings;
        }
        // Reached when neither Intent resolves to an activity; the empty Intent has no action.
        return new Intent();
    }

    public static Intent getManageIntent() {
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }
}
