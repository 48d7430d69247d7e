/*
 * Guides the user to exempt the app from Android battery optimization and decides when to prompt
 * for it. The launch methods take the most recent Activity and start a settings intent supplied by
 * the parent class; they do nothing if there is no activity. shouldShowDialogOnHomeScreen combines
 * the wizard step, keep-awake mode and the current exemption state with a countdown kept in
 * private SharedPreferences, so the dialog appears only after several home-screen checks.
 * initCounter restarts that countdown.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

public class BatteryOptimizationUtil extends cz.dorvezo.libsoftphone.internal.BatteryOptimizationUtil {

    public static final String BATTERY_OPTIMIZATION_PREF_NAME = "BATTERY_OPTIMIZATION_PREF_NAME";
    public static final String BATTERY_OPTIMIZATION_COUNTER_PREF_KEY = "BATTERY_OPTIMIZATION_COUNTER_PREF_KEY";
    /**
     * Serves as the starting countdown and as the value read when nothing is stored yet. With 3,
     * the dialog shows on the fourth qualifying check.
     */
    private static final int DEFAULT_COUNTER_VALUE = 3;

    public static void launchIgnoreFlow() {
        launchIgnoreFlow(-1);
    }
    /**
     * A positive requestCode starts the intent for a result. The no-argument overload passes -1,
     * and -1 or 0 leads to a plain startActivity. An intent without an action is not launched.
     */
    public static void launchIgnoreFlow(int requestCode) {
        final Activity activity = Activity.getLast();
        if (activity == null) {
            return;
        }

        Intent intent = BatteryOptimizationUtil.getIgnoreIntent();
        if (intent.getAction() == null) {
            return; // No action to launch
        }

        if (intent.getAction().equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
            // The general settings screen is opened instead of the app-specific one,
            // so guide the user to find the app there.
            String appName = AndroidUtil.getResources().getString(R.string.app_name);
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.wizard_battery_optimization_guide, appName));
        }

        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void launchResetFlow() {
        final Activity activity = Activity.getLast();
        if (activity == null) {
            return;
        }

        Intent intent = BatteryOptimizationUtil.getManageIntent();
        // The intent starts only if some activity on the device can handle it, which avoids an
        // ActivityNotFoundException from startActivity.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } // Otherwise, do nothing
    }

    /**
     * Requires the initial wizard steps to include "IgnoreBatteryOptimization". Keep-awake mode
     * must also be set, either app-wide in GuiContext or on at least one account.
     */
    public static boolean shouldShowBatteryOptimizationsDialog() {
        return Instance.preferences.initialWizardSteps.get().contains("IgnoreBatteryOptimization")
                && ("keepAwake".equals(GuiContext.instance().incomingCallsMode.get())
                || AccountUtil.isAnyAccountKeepAwake());
    }

    /**
     * True only when the app is not yet exempt and the device can resolve the ignore intent. When
     * no settings screen exists there is nothing to offer, so the result is false.
     */
    public static boolean isBatteryOptimizationsEnabled() {
        final Context context = Application.instance();
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        final Intent intent = getIgnoreIntent();

        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName()) &&
                intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Each qualifying call reads and lowers the counter, and only a call that finds 0 returns
     * true. Starting from 3, the calls see 3, 2, 1 and 0, so the fourth call shows the dialog and
     * leaves -1. After that the >= 0 check returns false until initCounter runs. Calls that do not
     * qualify leave the counter unchanged.
     */
    public static  boolean shouldShowDialogOnHomeScreen() {
        if (shouldShowBatteryOptimizationsDialog() && getCounter() >= 0 && isBatteryOptimizationsEnabled()) {
            boolean show = getCounter() == 0;
            decrementCounter();
            return show;
        }

        return false;
    }

    public static void initCounter() {
        setCounter(DEFAULT_COUNTER_VALUE);
    }

    /**
     * apply() writes to disk asynchronously, but it updates the in-memory preferences at once, so
     * an immediate getCounter sees the new value.
     */
    private static void setCounter(int value) {
        getBatteryOptimizationPref().edit().putInt(BATTERY_OPTIMIZATION_COUNTER_PREF_KEY, value).apply();
    }

    private static void decrementCounter() {
        setCounter(getCounter() - 1);
    }

    private static int getCounter() {
        return getBatteryOptimizationPref().getInt(BATTERY_OPTIMIZATION_COUNTER_PREF_KEY, DEFAULT_COUNTER_VALUE);
    }

    private static SharedPreferences getBatteryOptimizationPref() {
        return AndroidUtil.getContext().getSharedPreferences(BATTERY_OPTIMIZATION_PREF_NAME, Context.MODE_PRIVATE);
    }
}
