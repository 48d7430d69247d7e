/*
 * Defines the permission groups the app asks for, as Permission objects built from manifest
 * permission names. Each group's names are chosen by the running SDK level when the class loads.
 * The class also shows a snackbar when a permission is missing.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.os.Build;
import android.view.View;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * The runtime permission groups the app asks for.
 */
public final class Permissions {

    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);

    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);

    /**
     * READ_PHONE_NUMBERS exists only from Android O, so it joins the phone group just there.
     */
    public static final Permission PHONE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? Permission.fromStrings(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_NUMBERS)
            : Permission.fromStrings(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);

    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS);

    public static final Permission CALENDAR = Permission.fromStrings(Manifest.permission.READ_CALENDAR);

    public static final Permission LOCATION = Permission.fromStrings(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);

    /**
     * From Android 13, storage access is requested as separate image, video and audio permissions;
     * older versions use the external storage pair.
     */
    public static final Permission STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Permission.fromStrings(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO)
            : Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * From Android S, Bluetooth connections need the runtime BLUETOOTH_CONNECT permission; earlier
     * versions use BLUETOOTH.
     */
    public static final Permission BLUETOOTH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Permission.fromStrings(Manifest.permission.BLUETOOTH_CONNECT)
            : Permission.fromStrings(Manifest.permission.BLUETOOTH);

    private Permissions() {
    }

    public static Snackbar showPermissionDeniedSnack(String permission, @StringRes int text, Runnable action, View view,
                                                     boolean goToSettings, String actionText) {
        // Returns null without showing anything when there is no view, or when Permission.check
        // reports the permission as held.
        if (view == null || Permission.check(permission)) return null;
        // With goToSettings the snackbar stays until it is dismissed or its action is tapped;
        // otherwise it uses the long duration. The action always runs the given runnable.
        Snackbar snack = Snackbar.make(view, text, goToSettings ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        // The clicked view is ignored; only the runnable runs.
        snack.setAction(actionText, v -> action.run());
        ViewUtil.applyFontToSnackbar(snack);
        snack.show();
        return snack;
    }
}
