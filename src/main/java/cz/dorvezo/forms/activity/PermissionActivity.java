/*
 * Builds a screen of permission rows from a view binding, giving each row a title, an optional
 * description and the Android permission names it stands for. For permission groups, requested
 * keeps only the names the manifest declares, so a row may get an empty list. The Bluetooth and
 * exact alarm rows get permissions only from Android 12 (S) on.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.forms.widget.PermissionWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.gui.databinding.FormPermissionBinding;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the permissions the application uses, each with a button granting it or opening its settings.
 * Android permissions the manifest does not request are left out.
 */
public class PermissionActivity extends Activity {
    private FormPermissionBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.permissions_title);
        mBinding = FormPermissionBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        show(mBinding.microphone, R.string.microphone, R.string.form_permissions_microphone_description,
                requested(Permissions.MICROPHONE));
        show(mBinding.phone, R.string.permission_phone, 0, requested(Permissions.PHONE));
        show(mBinding.contacts, R.string.form_permissions_contacts, R.string.wizard_contacts_description,
                requested(Permissions.CONTACT));
        show(mBinding.bluetooth, R.string.bluetooth, R.string.form_permissions_bluetooth_description,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? requested(Permissions.BLUETOOTH) : new String[0]);
        show(mBinding.camera, R.string.lbl_camera, 0, requested(Permissions.CAMERA));
        show(mBinding.storage, R.string.permission_storage, 0, requested(Permissions.STORAGE));
        show(mBinding.location, R.string.permission_location, 0, requested(Permissions.LOCATION));
        // Battery optimization and do not disturb access are passed as they are, without the
        // manifest filter that requested applies.
        show(mBinding.batteryOptimization, R.string.wizard_battery_optimization_title, 0,
                PermissionWidget.PERMISSION_IGNORE_BATTERY_OPTIMIZATION);
        show(mBinding.dnd, R.string.permission_dnd, 0, Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        show(mBinding.alarm, R.string.permission_alarm, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{PermissionWidget.PERMISSION_SCHEDULE_EXACT_ALARM} : new String[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, not only at creation, because the user may grant or revoke
        // permissions in the system settings and then come back.
        for (PermissionView view : new PermissionView[]{mBinding.microphone, mBinding.phone, mBinding.contacts,
                mBinding.bluetooth, mBinding.camera, mBinding.storage, mBinding.location,
                mBinding.batteryOptimization, mBinding.dnd, mBinding.alarm}) {
            view.refresh();
        }
    }

    /**
     * A description of 0 means the row has none, so null is passed instead of a string.
     */
    private void show(PermissionView view, int title, int description, String... permissions) {
        view.setPermission(getString(title), description == 0 ? null : getString(description), permissions);
    }

    /**
     * Keeps the permission's names in their order but drops those the manifest does not declare.
     * For example, a group of two names with only one in the manifest yields a one-element array,
     * and a group with none yields an empty array.
     */
    private static String[] requested(Permission permission) {
        final List<String> manifest = Permission.getManifestPermissions();
        final List<String> result = new ArrayList<>();
        for (String name : permission.getPermissionStrings()) {
            if (manifest.contains(name)) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }
}
