/*
 * Routes GSM dialing, answering of ringing calls and default-dialer changes through one
 * implementation, which the static block picks once by SDK level: Api26 on Android O and later,
 * Api23 otherwise. dialGsm sends emergency numbers to TelecomUtil when call integration is on.
 * Other numbers go to the chosen implementation, which places them through TelecomManager
 * directly, on the only phone account, or through a SIM chooser activity. Before the system is
 * asked to make this app the default dialer, the current system dialer package is saved in private
 * settings. resetDialerPackage later asks for that saved package back.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.CallChooseSimDialogActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.ArrayList;
import java.util.List;

public class GsmCallUtil {

    public static final String HIVE_CALL_UTIL = "CALL_UTIL";
    public static final String KEY_DEFAULT_DIALER_PACKAGE = "DEFAULT_DIALER_PACKAGE";
    /**
     * Request code for startActivityForResult when the context is an app Activity, so that its
     * result handler can recognise the reply to the dialer-change request.
     */
    public static final int REQUEST_CODE_CHANGE_DIALER = 54408;
    /**
     * Assigned once in the static block, and every public static method that calls through it uses
     * this same instance.
     */
    private static final Api23 API;
    private static final Log LOG = new Log(GsmCallUtil.class);


    public static void dialGsm(String number) {
        Uri uri = Uri.fromParts("tel", number, null);

        // Emergency numbers skip API.dialGsm only while call integration is enabled. Otherwise
        // they take the normal path below.
        if (AndroidUtil.isCallIntegrationEnabled() && TelecomUtil.isEmergencyNumber(uri)) {
            TelecomUtil.performEmergencyCall(uri);
            LOG.warning("Emergency gsm call detected, redirecting to native dialer app.");
            return;
        }

        API.dialGsm(number);
    }

    public static void acceptRingingCall() {
        API.acceptRingingCall();
    }

    static {
        // For example, SDK 26 or higher gets Api26, while SDK 25 gets Api23, whose
        // acceptRingingCall does nothing.
        API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26() : new Api23();
    }

    private static class Api23 {
        /**
         * Package tried first when resolving ACTION_CALL. If it does not resolve,
         * getDialerApplicationInfo falls back to the first matching system app.
         */
        protected String getExpectedDialerPackage() {
            return "com.android.server.telecom";
        }

        public ApplicationInfo getDefaultSystemDialerApplicationInfo(String number) {
            String expectedDialerPackageName = getExpectedDialerPackage();
            return getDialerApplicationInfo(number, expectedDialerPackageName);
        }

        /**
         * Resolves ACTION_CALL for a tel URI within packageName only. If nothing there matches,
         * the search is widened to all apps and the first system app is returned, or null if there
         * is none.
         */
        private ApplicationInfo getDialerApplicationInfo(String number, String packageName) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.fromParts("tel", number, null));

            intent.setPackage(packageName); // Expected default dialer package;

            ActivityInfo activityInfo = intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (activityInfo == null) {
                return tryFindSystemDialerApplicationInfo(intent);
            } else {
                return activityInfo.applicationInfo;
            }
        }

        public void dialGsm(String number) {
            Uri uri = Uri.fromParts("tel", number, null);
            try {
                PhoneAccountHandle defaultAccount = getTelecomManager()
                        .getDefaultOutgoingPhoneAccount(uri.getScheme());
                // With no default outgoing account, placeCall lets the system choose. Otherwise
                // the path depends on how many accounts TelecomUtil reports: zero returns
                // silently, one is called directly, and more than one opens
                // CallChooseSimDialogActivity with the URI string as the "URI" extra.
                if (defaultAccount == null) {
                    getTelecomManager().placeCall(uri, new Bundle());
                } else {
                    List<PhoneAccountHandle> phoneAccountHandles = TelecomUtil.getAndroidPhoneAccountHandles().orElse(new ArrayList<>());
                    if (phoneAccountHandles.isEmpty()) {
                        return;
                    }

                    if (phoneAccountHandles.size() == 1) {
                        TelecomUtil.callWithAccount(uri, phoneAccountHandles.get(0));
                    } else {
                        Context context = AndroidUtil.getContext();
                        Intent intent = new Intent(context, CallChooseSimDialogActivity.class);
                        intent.putExtra("URI", uri.toString());
                        // Needed because the application context may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            } catch (SecurityException e) {
                LOG.error("Error while dialing gsm, number : %s , error : %s", number, e.getMessage());
            }
        }

        private ApplicationInfo tryFindSystemDialerApplicationInfo(Intent intent) {
            // Clearing the package changes the caller's intent in place, widening the query to
            // every app that handles the call.
            intent.setPackage(null);
            for (ResolveInfo infos : AndroidUtil.getContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (infos.activityInfo.applicationInfo != null
                        && 0 != (infos.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
                    return infos.activityInfo.applicationInfo;
                }
            }
            return null;
        }


        /**
         * Does nothing below Android O. Api26 overrides it.
         */
        public void acceptRingingCall() {

        }

        public void requestDialerPackageChange() {
            if (!AndroidUtil.hasContext()) {
                return;
            }

            Context ctx = AndroidUtil.getContext();

            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            // The empty number only serves to build a tel URI to resolve. The package is saved
            // only when it is not this app, so a later reset never points back at this app.
            String dialerPackage = getDefaultSystemDialerApplicationInfo("").packageName;
            if (!dialerPackage.equals(ctx.getPackageName())) {
                Instance.Settings.setPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE,
                        dialerPackage);
            }
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    ctx.getPackageName());
            // An app Activity gets the result under REQUEST_CODE_CHANGE_DIALER. Any other context
            // starts a new task and receives no result.
            if (ctx instanceof cz.dorvezo.app.Activity) {
                ((cz.dorvezo.app.Activity) ctx).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }

        /**
         * Requests the package saved by requestDialerPackageChange. Unlike that method, it does
         * not check hasContext first.
         */
        public void requestResetDialerPackage() {
            Context ctx = AndroidUtil.getContext();
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);

            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    Instance.Settings.getPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE));
            if (ctx instanceof cz.dorvezo.app.Activity) {
                ((cz.dorvezo.app.Activity) ctx).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }

        }

        private TelecomManager getTelecomManager() {
            return (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static class Api26 extends Api23 {
        @Override
        public void acceptRingingCall() {
            TelecomManager tm = (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
            // Answers only when the service is available and ANSWER_PHONE_CALLS is granted.
            // Otherwise it does nothing, silently.
            if (tm != null && AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
                tm.acceptRingingCall();
            }
        }
    }

    public static void requestDialerPackageChange() {
        API.requestDialerPackageChange();
    }

    public static void resetDialerPackage() {
        API.requestResetDialerPackage();
    }

    public static ApplicationInfo getDefaultSystemDialerApplicationInfo(String number) {
        return API.getDefaultSystemDialerApplicationInfo(number);
    }

    public static boolean checkSystemFeature() {
        // Emulators count as having telephony even without the feature.
        return Util.checkSystemFeature(PackageManager.FEATURE_TELEPHONY) || Util.isEmulator();
    }

    public static boolean isCallApp() {
        TelecomManager telecomManager = AndroidUtil.getSystemService(TelecomManager.class);
        // True only when this app's application id equals the package that TelecomManager reports
        // as the default dialer.
        return telecomManager != null &&
                AndroidUtil.getApplicationId().equals(telecomManager.getDefaultDialerPackage());
    }
}
