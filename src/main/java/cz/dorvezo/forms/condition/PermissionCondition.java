/*
 * Decides whether every Android permission or special access named in its description is granted,
 * and reports the result again whenever a bound permission widget changes value. The constructor
 * reads the permission attribute once, accepting either a single string or an array, and keeps the
 * names in a fixed array. evaluate walks that array, sending a set of special names to dedicated
 * checks and every other name to a plain permission check. bind makes this condition the listener
 * of a PermissionWidget, so onValueChanged re-runs evaluate and passes its result to
 * conditionChanged.
 */
package cz.dorvezo.forms.condition;

import android.Manifest;
import android.app.AlarmManager;
import android.app.role.RoleManager;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.PermissionWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Types;

/**
 * A condition that checks if a permission has been granted.
 * <p>
 * The condition holds the data of one or more Android permission names.
 * If you specify multiple permissions, the condition is met if all listed permissions have been granted.
 * <p>
 * The conditions re-evaluates when the value in the permission widget changes.
 *
 * @uidocs xmldoc.uidocs
 */
public class PermissionCondition extends Condition implements Widget.OnValueChangedListener {

    /**
     * Permission names read from the description. The array is empty when the attribute is missing
     * or is neither a string nor an array, and then evaluate returns false.
     */
    private String[] mPermissions;

    public static class Attributes extends Condition.Attributes {
        /**
         * The permission name or array of permission names to evaluate.
         */
        public static final String PERMISSION = "permission";
    }

    public PermissionCondition(Json.Dict desc) {
        super(desc);

        if (desc == null) {
            mPermissions = new String[0];
        } else {
            Json permissionDesc = desc.get(Attributes.PERMISSION);
            if (permissionDesc.isString()) {
                // The attribute is read again by key instead of using permissionDesc, but both
                // refer to the same value. For example, "permission": "android.permission.CAMERA"
                // gives a one-element array.
                mPermissions = new String[]{Types.getString(desc.get(Attributes.PERMISSION))};
            } else if (permissionDesc.isArray()) {
                Json.Array array = permissionDesc.asArray();
                mPermissions = new String[array.size()];
                // Entries keep their array order; i tracks the next slot, so a three-element array
                // fills indexes 0 to 2.
                int i = 0;
                for (Json perm : array) {
                    mPermissions[i] = Types.getString(perm);
                    i++;
                }
            } else {
                mPermissions = new String[0];
            }
        }
    }

    @Override
    protected boolean evaluate() {
        final String[] permissions = mPermissions;
        // A condition with no permissions is never met, rather than being true by default.
        if (permissions.length == 0) {
            return false;
        }
        // The loop checks every entry and does not stop at the first denial; &= keeps false once
        // any check fails. For granted, denied, granted the result is false.
        boolean allGranted = true;
        for (String permission : permissions) {
            boolean isGranted;
            if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(permission)) {
                isGranted = DndUtil.hasDndAccess();
            } else if ("permission.calling_account".equals(permission)) {
                isGranted = TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent();
            } else if ("permission.draw_overlay".equals(permission)) {
                isGranted = Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ("permission.call_redirection".equals(permission))) {
                isGranted = AndroidUtil.getContext().getSystemService(RoleManager.class)
                        .isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ("permission.schedule_exact_alarm".equals(permission))) {
                AlarmManager alarmManager = AndroidUtil.getSystemService(AlarmManager.class);
                // If no AlarmManager is returned, the access counts as not granted.
                isGranted = alarmManager != null && alarmManager.canScheduleExactAlarms();
            } else if ("permission.ignore_battery_optimization".equals(permission)) {
                // Granted means battery optimizations are off for the app, hence the negation.
                isGranted = !BatteryOptimizationUtil.isBatteryOptimizationsEnabled();
            } else {
                isGranted = AndroidUtil.checkPermission(permission);
            }
            allGranted &= isGranted;
        }
        return allGranted;
    }

    @Override
    public void bind(Item item) {
        // Items that are not a PermissionWidget are ignored, so changes to them never cause
        // re-evaluation.
        if (item instanceof PermissionWidget) {
            PermissionWidget widget = (PermissionWidget) item;
            widget.bindListener(this);
        }
    }

    @Override
    public void onValueChanged(Object value) {
        // The new widget value itself is ignored; the result comes from re-running every check.
        conditionChanged(evaluate());
    }
}
