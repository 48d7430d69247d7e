/*
 * Renders a settings row with a button that grants or manages one Android permission or special
 * system setting, keyed by the first configured permission string. A string or array of permission
 * strings is parsed from JSON, and checkPermission decides whether the row is hidden, its button
 * label and what a click does. Clicking either requests the permission at runtime or opens a
 * system settings screen; launchActivityIntent registers a one-shot lifecycle callback so that the
 * next activity resume re-runs valueChanged and the row updates. The wrapper FrameLayout repeats
 * the same refresh whenever it becomes visible.
 */
package cz.dorvezo.forms.widget;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

public class PermissionWidget extends ButtonWidget {
    private static final Log LOG = Widget.createLog(PermissionWidget.class);

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String PERMISSION = "permission";
        public static final String SHOW_IF_GRANTED = "showIfGranted";
        public static final String REQUEST_INCREMENTAL = "requestIncremental";
    }

    public static final String PERMISSION_CALLING_ACCOUNT = "permission.calling_account";
    public static final String PERMISSION_IGNORE_BATTERY_OPTIMIZATION = "permission.ignore_battery_optimization";
    public static final String PERMISSION_BATTERY_SAVER = "permission.battery_saver";
    public static final String PERMISSION_DRAW_OVER_OTHER_APPS = "permission.draw_overlay";
    public static final String PERMISSION_CALL_REDIRECTION = "permission.call_redirection";
    public static final String PERMISSION_SCHEDULE_EXACT_ALARM = "permission.schedule_exact_alarm";

    /**
     * Special keys (the PERMISSION_* constants and notification policy access) are matched only
     * against the first entry; the other entries matter only in the generic runtime-permission
     * branch. Never null after construction.
     */
    protected String[] mPermissions;
    private boolean mShowIfGranted;
    private boolean mRequestIncremental;

    private Button mButton;

    /**
     * Both boolean flags default to false when the JSON is null or lacks the key. A JSON value
     * that is neither a string nor an array logs a failure and leaves the list empty, which later
     * makes createView return null.
     */
    public PermissionWidget(Json.Dict json) {
        super(json);
        if (json == null) {
            mPermissions = new String[0];
        } else if (json.containsKey(Attributes.PERMISSION)) {
            Json permissions = json.get(Attributes.PERMISSION);
            if (permissions.isString()) {
                mPermissions = new String[]{Types.getString(json.get(Attributes.PERMISSION))};
            } else if (permissions.isArray()) {
                Json.Array permissionsArray = permissions.asArray();
                mPermissions = new String[permissionsArray.size()];
                int i = 0;
                for (Json permissionJson : permissionsArray) {
                    mPermissions[i] = Types.getString(permissionJson);
                    ++i;
                }
            } else {
                mPermissions = new String[0];
                LOG.fail("Unsupported permission json %s", permissions);
            }
        } else {
            mPermissions = new String[0];
        }
        mShowIfGranted = json != null && json.containsKey(Attributes.SHOW_IF_GRANTED) && Types.getBool(json.get(Attributes.SHOW_IF_GRANTED));
        mRequestIncremental = json != null && json.containsKey(Attributes.REQUEST_INCREMENTAL) && Types.getBool(json.get(Attributes.REQUEST_INCREMENTAL));
    }

    @Override
    protected View createView(cz.dorvezo.app.Activity activity) {
        // With no permission there is nothing to grant, so no view is built at all.
        if (mPermissions.length == 0) {
            LOG.error("No permission provided");
            return null;
        }

        // Wrapper that refreshes the button whenever the view becomes visible again
            FrameLayout parentLayout = new FrameLayout(activity);
        LinearLayout layout = createParentLayout(activity);

        // An already granted row is still returned, but hidden, so the form keeps a view for the
        // widget; this early return skips the wrapper and the button, leaving mButton null.
        if (checkPermission() && !mShowIfGranted) {
            layout.setVisibility(View.GONE);
            return layout;
        }

        layout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout buttonLayout = new RelativeLayout(activity);
        int verticalPadding = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
        buttonLayout.setPadding(0, verticalPadding, 0, verticalPadding);
        buttonLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mButton = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
        mButton.setId(R.id.permission_widget_button);
        mButton.setText(AndroidUtil.getResources().getString(R.string.grant));
        // The tag lets code holding only the button find its owning widget.
        mButton.setTag(this);
        mButton.setElevation(AndroidUtil.getDimension(R.dimen.permission_button_elevation));
        mButton.setOnClickListener((View v) -> {
            onButtonClick();
        });

        // Replaces the default "grant" text with the label for the current state, e.g. "disable"
        // for the battery saver key when power saving is on.
        setupButton();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_BASELINE);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayout.addView(mButton, params);

        View titleView = createTitleView(activity);
        if (titleView != null) {
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            labelParams.addRule(RelativeLayout.ALIGN_BASELINE);
            // Keeps the title from running under the button, which is aligned to the end edge.
            labelParams.addRule(RelativeLayout.LEFT_OF, mButton.getId());
            buttonLayout.addView(
                    titleView,
                    labelParams
            );
        }
        layout.addView(buttonLayout);

        View descriptionView = createDescriptionView(activity);
        if (descriptionView != null) {
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            infoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            if (titleView != null) {
                infoParams.addRule(RelativeLayout.BELOW, titleView.getId());
            }
            layout.addView(
                    descriptionView,
                    infoParams
            );
        }

        // The layout goes inside the wrapper so that visibility changes of the wrapper can refresh
        // the button and hide the row once granted.
        parentLayout.addView(layout);
        return parentLayout;
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);

        // Stored values do not drive this widget; after the base load, the row is hidden only from
        // the live permission state.
        if (checkPermission() && !mShowIfGranted) {
            showView(false);
        }
    }

    @Override
    protected void valueChanged(Object newValue) {
        super.valueChanged(newValue);
        // Called from the permission request callback and, with a throwaway object, from the
        // resume callback, so every path that may change the permission state comes through here
        // to relabel the button and update visibility.
        setupButton();

        if (checkPermission() && !mShowIfGranted) {
            showView(false);
        } else if (viewCreated()) {
            // Un-hides a row that was hidden earlier, for example when a permission was revoked
            // while the app was in the background; getView is called only once viewCreated
            // confirms a view exists.
            getView(null).setVisibility(View.VISIBLE);
        }
    }

    private void setupButton() {
        // mButton stays null until createView has built the full row, so calls before that, or for
        // a row created already granted, do nothing.
        if (mPermissions.length == 0 || mButton == null) {
            return;
        }

        if (checkPermission()) {
            // Once granted, the button opens the manage screen instead of requesting, so the label
            // changes to match.
            mButton.setText(R.string.lbl_manage_subsription);
        } else {
            if (PERMISSION_CALLING_ACCOUNT.equals(mPermissions[0])) {
                mButton.setText(R.string.enable);
            } else if (PERMISSION_IGNORE_BATTERY_OPTIMIZATION.equals(mPermissions[0])) {
                mButton.setText(R.string.ignore);
            } else if (PERMISSION_BATTERY_SAVER.equals(mPermissions[0])) {
                mButton.setText(R.string.disable);
            } else {
                mButton.setText(R.string.grant);
            }
        }
    }

    /**
     * Chooses between the two dispatchers on the current state, checked at click time rather than
     * when the view was built.
     */
    private void onButtonClick() {
        if (checkPermission()) {
            showManagePermissionScreen();
        } else {
            requestPermission();
        }
    }

    /**
     * Maps the first permission key to the settings screen where the user can review or revoke it;
     * anything not listed falls back to the app's own details page in system settings. Call
     * integration without support yields no intent, and the click then does nothing.
     */
    private void showManagePermissionScreen() {
        if (mPermissions.length == 0) {
            return;
        }

        Intent intent = null;
        if (android.Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(mPermissions[0])) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        } else if (PERMISSION_CALLING_ACCOUNT.equals(mPermissions[0])) {
            if (TelecomUtil.canSupportCallIntegration()) {
                intent = TelecomUtil.getCallingAccountListScreenIntent();
            }
        } else if (PERMISSION_BATTERY_SAVER.equals(mPermissions[0])) {
            intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        } else if (PERMISSION_IGNORE_BATTERY_OPTIMIZATION.equals(mPermissions[0])) {
            intent = BatteryOptimizationUtil.getManageIntent();
        } else if (PERMISSION_DRAW_OVER_OTHER_APPS.equals(mPermissions[0])) {
            intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + AndroidUtil.getContext().getPackageName()));
        } else if (Build.VERSION.SDK_INT >= 29 && PERMISSION_CALL_REDIRECTION.equals(mPermissions[0])) {
            RoleManager roleManager = AndroidUtil.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)) {
                intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
            }
        } else if (Build.VERSION.SDK_INT >= 31 && PERMISSION_SCHEDULE_EXACT_ALARM.equals(mPermissions[0])) {
            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+ AndroidUtil.getApplicationId()));;
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null));
        }
        if (intent != null) {
            launchActivityIntent(intent, null);
        }
    }

    /**
     * Dispatches on the first key like showManagePermissionScreen, but aims at the screen or
     * dialog that grants access, usually with an instruction toast. Plain runtime permissions go
     * to requestPermission(int, int, String...) either all at once or one by one when
     * mRequestIncremental is set.
     */
    private void requestPermission() {
        if (mPermissions.length == 0) {
            return;
        }

        if (android.Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(mPermissions[0])) {
            launchPermissionRequest(
                    new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                    R.string.notification_policy_permission_instruction);
        } else if (PERMISSION_CALLING_ACCOUNT.equals(mPermissions[0])) {
            if (!TelecomUtil.canSupportCallIntegration()) {
                return;
            }
            launchPermissionRequest(
                    TelecomUtil.getCallingAccountListScreenIntent(),
                    R.string.call_integration_system_permission_instruction);
        } else if (PERMISSION_IGNORE_BATTERY_OPTIMIZATION.equals(mPermissions[0])) {
            launchPermissionRequest(
                    BatteryOptimizationUtil.getIgnoreIntent(),
                    cz.dorvezo.gui.R.string.wizard_battery_optimization_guide);
        } else if (PERMISSION_BATTERY_SAVER.equals(mPermissions[0])) {
            Intent batteryIntent = new Intent();
            batteryIntent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);

            // No instruction toast for the battery saver screen
            launchActivityIntent(batteryIntent, null);
        } else if (PERMISSION_DRAW_OVER_OTHER_APPS.equals(mPermissions[0])) {
            launchPermissionRequest(
                    new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + AndroidUtil.getContext().getPackageName())
                    ),
                    R.string.show_overlay_permission_request);
        } else if (Build.VERSION.SDK_INT >= 29 && PERMISSION_CALL_REDIRECTION.equals(mPermissions[0])) {
            RoleManager roleManager = AndroidUtil.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)) {
                launchPermissionRequest(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION),
                        R.string.show_call_redirection_permission_request);
            }
        } else if (Build.VERSION.SDK_INT >= 31 && PERMISSION_SCHEDULE_EXACT_ALARM.equals(mPermissions[0])) {
            launchPermissionRequest(
                    new Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + AndroidUtil.getApplicationId())
                    ),
                    R.string.show_alarm_permission_request);
        } else {
            if (mRequestIncremental) {
                // Incremental mode asks for one permission per dialog, starting with index 0 and
                // chaining up to the last index.
                requestPermission(0, mPermissions.length - 1, mPermissions[0]);
            } else{
                // Non-incremental mode passes the whole array in one request, with i and stopIndex
                // both 0, so a Granted callback immediately triggers valueChanged.
                requestPermission(0, 0, mPermissions);
            }
        }
    }

    /**
     * Requests permissions, advancing from index i to stopIndex only on Granted results. Example
     * with three permissions in incremental mode: stopIndex is 2, so index 0 granted requests
     * index 1, granted requests index 2, and granted at i == 2 calls valueChanged(true). Any other
     * result stops the chain at that index.
     */
    private void requestPermission(int i, int stopIndex, String... permissions) {
        // Sampled before the request: when no rationale could be shown beforehand and the result
        // is DeniedPermanently, the system dialog did not appear, so the settings fallback below
        // is used only then.
        boolean addendum = shouldShowPermissionRationale(permissions[0]);

        Permission.fromStrings(permissions).request((permission, result) -> {
            if (result == Permission.Status.Granted) {
                if (i == stopIndex) {
                    valueChanged(true);
                }  else {
                    int index = i + 1;
                    if (index <= stopIndex) {
                        requestPermission(index, stopIndex, mPermissions[index]);
                    }
                }
            } else if (!addendum && result == Permission.Status.DeniedPermanently) {
                // In case the fine or background location permission is denied and the
                // request dialog won't show again, open the location settings with an instruction instead.
                if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                    // The half-second delay lets the permission result dialog finish before
                    // another activity starts; the toast text is filled with the option label and
                    // the app name.
                    AndroidUtil.handler.postDelayed(
                            () -> launchActivityIntent(
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    AndroidUtil.getResources().getString(
                                        R.string.bg_location_permission_instruction,
                                        AndroidUtil.getResources().getString(R.string.bg_permission_option_label),
                                        AndroidUtil.getResources().getString(R.string.app_name)
                                    )),
                            500);
                }

            }
        });
    }

    /**
     * Request code used only when starting the call redirection role request for a result.
     */
    private static final int REQUEST_OVERRIDE_CALL = 1234;
    private boolean shouldShowPermissionRationale(String permission) {
        // Casts the current context to the app's Activity type, so this must run while that
        // context is such an activity.
        return Permission.shouldShowPermissionRationale(permission, (cz.dorvezo.app.Activity) AndroidUtil.getContext());
    }

    /**
     * Instruction strings take the app name as their format argument, e.g. a text telling the user
     * to enable this app's entry.
     */
    private void launchPermissionRequest(Intent intent, int instruction) {
        String appName = AndroidUtil.getResources().getString(R.string.app_name);
        launchActivityIntent(intent, AndroidUtil.getResources().getString(instruction, appName));
    }

    /**
     * Does nothing, and shows no toast, unless the last activity exists and is resumed. The
     * lifecycle callback is registered before the launch so that returning from the launched
     * screen triggers a state refresh.
     */
    private void launchActivityIntent(Intent intent, String toastText) {
        cz.dorvezo.app.Activity activity = cz.dorvezo.app.Activity.getLast();
        if (activity != null && activity.isActivityResumed()) {
            registerAppLifecycleCallback();
            // The call redirection role intent is started for a result with REQUEST_OVERRIDE_CALL;
            // all other intents use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PERMISSION_CALL_REDIRECTION.equals(mPermissions[0])) {
                activity.startActivityForResult(intent, REQUEST_OVERRIDE_CALL);
            } else {
                activity.startActivity(intent);
            }

            // A toast will be presented in case we are asking the user to go into a system settings
            // screen
            if (toastText != null) {
                ToastUtil.longToast(toastText);
            }
        }
    }

    /**
     * One-shot listener: it reacts to the first activity resume after registration and then
     * removes itself, so later resumes do not refresh the widget through it.
     */
    private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(android.app.Activity activity) { }

        @Override
        public void onActivityResumed(android.app.Activity activity) {
            // Re-check the permission state shortly after returning from the settings screen,
            // then stop listening.
            AndroidUtil.handler.postDelayed(
                    () -> valueChanged(new Object()),
                    500
            );
            cz.dorvezo.app.Application.instance().unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) { }

        @Override
        public void onActivityStopped(android.app.Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) { }
    };

    /**
     * Returns true for an empty list. Special keys each query their own system state, e.g. battery
     * saver counts as "granted" when power save mode is off. Any other first entry means every
     * listed permission must be granted, so one missing permission out of three gives false.
     */
    private boolean checkPermission() {
        if (mPermissions.length == 0) {
            return true;
        }

        if (android.Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(mPermissions[0])) {
            return DndUtil.hasDndAccess();
        } else if (PERMISSION_CALLING_ACCOUNT.equals(mPermissions[0])) {
            return TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent();
        } else if (PERMISSION_IGNORE_BATTERY_OPTIMIZATION.equals(mPermissions[0])) {
            return !BatteryOptimizationUtil.isBatteryOptimizationsEnabled();
        } else if (PERMISSION_BATTERY_SAVER.equals(mPermissions[0])) {
            return !((PowerManager) AndroidUtil.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        } else if (PERMISSION_DRAW_OVER_OTHER_APPS.equals(mPermissions[0])) {
            return Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
        } else if (Build.VERSION.SDK_INT >= 29 && PERMISSION_CALL_REDIRECTION.equals(mPermissions[0])) {
            return AndroidUtil.getContext().getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
        } else if (Build.VERSION.SDK_INT >= 31 && PERMISSION_SCHEDULE_EXACT_ALARM.equals(mPermissions[0])) {
            AlarmManager alarmManager = AndroidUtil.getSystemService(AlarmManager.class);
            return alarmManager != null && alarmManager.canScheduleExactAlarms();
        } else {
            for (String permission : mPermissions) {
                if (!AndroidUtil.checkPermission(permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Registered on the application, so it fires for whichever activity resumes next, not only the
     * one that launched the intent.
     */
    private void registerAppLifecycleCallback() {
        cz.dorvezo.app.Application.instance().registerActivityLifecycleCallbacks(mLifecycleCallback);
    }

    /**
     * Inner, non-static class so the visibility hooks can reach the widget's button and permission
     * state.
     */
    class FrameLayout extends android.widget.FrameLayout {

        public FrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            onViewVisibilityChanged(visibility);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Window visibility is forwarded too, so coming back to the window also refreshes the
            // row, not only direct visibility changes.
            onViewVisibilityChanged(visibility);

        }

        private void onViewVisibilityChanged(int visibility) {
            // Only becoming visible triggers a refresh; hiding does nothing.
            if (visibility == View.VISIBLE) {
                setupButton();

                if (checkPermission() && !mShowIfGranted) {
                    showView(false);
                }
            }
        }
    }

    @Override
    public void refreshWidget() {
        setupButton();
        if (checkPermission() && !mShowIfGranted) {
            showView(false);
        }
    }
}
