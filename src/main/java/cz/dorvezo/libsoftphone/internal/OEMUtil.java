/*
 * Maps the device manufacturer onto a fixed set of vendor constants and derives per-vendor
 * behavior flags from it. getDeviceOEM is the single detection point, and every other check calls
 * it again rather than caching a result. Call-integration support is decided in two stages:
 * considerCISupport gives a verdict from vendor and API level alone, and considerCISupportNow
 * refines it with the current SIM state. No mutable state is kept, so each call reflects the
 * device's values at that moment.
 */
package cz.dorvezo.libsoftphone.internal;

import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OEMUtil {
    public static final String XIAOMI = "xiaomi";
    public static final String SAMSUNG = "samsung";
    public static final String OPPO = "oppo";
    public static final String REALME = "realme";
    public static final String VIVO = "vivo";
    public static final String DOOGEE = "doogee";
    public static final String CUBOT = "cubot";
    public static final String HUAWEI = "huawei";

    private static final Log LOG = new Log(OEMUtil.class);

    /**
     * The constants are lowercase, and getDeviceOEM returns one of these exact instances or null,
     * so callers can compare with equals or switch on the result.
     */
    @StringDef({XIAOMI, SAMSUNG, OPPO, REALME, VIVO, DOOGEE, CUBOT, HUAWEI})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OEM {}

    @Nullable
    @OEM
    public static String getDeviceOEM() {
        // The comparison ignores case, so a differently cased manufacturer string still yields the
        // lowercase constant. An unlisted or null manufacturer falls through to null, since
        // equalsIgnoreCase(null) is false.
        String deviceBrand = Build.MANUFACTURER;
        if (XIAOMI.equalsIgnoreCase(deviceBrand)) {
            return XIAOMI;
        } else if (SAMSUNG.equalsIgnoreCase(deviceBrand)) {
            return SAMSUNG;
        } else if (OPPO.equalsIgnoreCase(deviceBrand)) {
            return OPPO;
        } else if (VIVO.equalsIgnoreCase(deviceBrand)) {
            return VIVO;
        } else if (REALME.equalsIgnoreCase(deviceBrand)) {
            return REALME;
        } else if (DOOGEE.equalsIgnoreCase(deviceBrand)) {
            return DOOGEE;
        } else if (CUBOT.equalsIgnoreCase(deviceBrand)) {
            return CUBOT;
        } else if (HUAWEI.equalsIgnoreCase(deviceBrand)) {
            return HUAWEI;
        }

        return null;
    }

    /**
     * True only when the device is recognized and its constant equals brand; an unrecognized
     * device or a null brand gives false.
     */
    public static boolean hasPlatformModOEM(@OEM String brand) {
        String platformModOEM = getDeviceOEM();
        return platformModOEM != null && platformModOEM.equals(brand);
    }

    /**
     * Reads the MIUI version from the system properties and decides whether the Xiaomi device
     * runs MIUI 10 or newer.
     */
    private static boolean decideForXiaomi() {
        try {
            // The system properties class is looked up and invoked reflectively; because get is
            // static, the receiver passed to invoke is ignored.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            String versionCode = (String) method.invoke(systemProperties, "ro.miui.ui.version.code");
            String versionName = (String) method.invoke(systemProperties, "ro.miui.ui.version.name");
            android.util.Log.d("MIUI", "Version code"+versionCode+", MIUI version name"+versionName);
            // Either test is enough. One is a numeric version code of 10 or more, for example "12"
            // parsing to 12. The other is a version name containing V followed by two digits from
            // 1 to 9, such as "V12"; "V9" has one digit and fails.
            return (!TextUtils.isEmpty(versionCode) && Long.parseLong(versionCode) >= 10)
                    || (!TextUtils.isEmpty(versionName) && versionName.matches(".*V[1-9][1-9].*"));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            LOG.warning("Exception thrown when getting miui version: %s", e);
        } catch (InvocationTargetException e) {
            LOG.warning("Exception thrown when getting miui version: %s", e);
        }

        return false;
    }

    public static boolean isDeviceWithModifications() {
        String deviceOEM = getDeviceOEM();
        if (deviceOEM == null) {
            return false;
        }

        // Six listed vendors always count as modified and one depends on its system version. The
        // remaining listed vendor reaches the default false.
        switch (deviceOEM) {
            case SAMSUNG:
            case OPPO:
            case VIVO:
            case REALME:
            case DOOGEE:
            case CUBOT:
                return true;

            case XIAOMI:
                return decideForXiaomi();
        }

        return false;
    }

    /**
     * Call integration on BBK Electronics devices can only be used with a SIM card inserted,
     * and then only after the user confirms it.
     */
    private static int decideForBBKElectronics() {
        // A missing telephony service is treated like a missing SIM, so call integration is
        // reported unsupported.
        final TelephonyManager tm = AndroidUtil.getTelephonyManager();
        if (tm == null) {
            return CI_UNSUPPORTED;
        }

        // Only SIM_STATE_ABSENT blocks; any other state, including unknown or locked, leads to
        // user confirmation.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            LOG.warning(
                    "This BBK Electronics device doesn't have a SIM card inserted, cannot use call"
                            + " integration now!");
            return CI_UNSUPPORTED;
        }

        return CI_BY_USER_CONFIRMATION;
    }

    @IntDef({CI_SUPPORTED, CI_UNSUPPORTED, CI_BY_USER_CONFIRMATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OEMCallIntegrationSupport {}

    public static final int CI_SUPPORTED            = 0;
    public static final int CI_UNSUPPORTED          = 1;
    public static final int CI_BY_USER_CONFIRMATION = 2;

    /**
     * Starts from the static verdict and adds only the SIM check; an unsupported verdict is final.
     * The three vendors reach the SIM check only above API level P, because below that
     * considerCISupport already returned unsupported. Example: such a device on API 30 without a
     * SIM gets CI_BY_USER_CONFIRMATION first, then CI_UNSUPPORTED here.
     */
    public static int considerCISupportNow() {
        int support = considerCISupport();
        if (support == CI_UNSUPPORTED) {
            return support;
        }

        @OEM String deviceOEM = getDeviceOEM();
        if (deviceOEM != null && isDeviceWithModifications()) {
            switch (deviceOEM) {
                case VIVO:
                case OPPO:
                case REALME:
                    return decideForBBKElectronics();
            }
        }

        return support;
    }

    /**
     * Declares whether a device with an OEM-modified Android supports the call integration APIs.
     *
     * @return whether a linked OEM-mod Android device supports call integration APIs
     */
    public static int considerCISupport() {
        @OEM String deviceOEM = getDeviceOEM();
        if (deviceOEM != null && isDeviceWithModifications()) {
            switch (deviceOEM) {
                case CUBOT:
                case DOOGEE:

                return CI_UNSUPPORTED;

                case VIVO:
                case OPPO:
                case REALME:

                // SDK_INT above P means API 29 or later; on API 28 and below these vendors get
                // CI_UNSUPPORTED.
                return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                        ? CI_BY_USER_CONFIRMATION
                        : CI_UNSUPPORTED;
            }
        }

        return CI_SUPPORTED;
    }

    /**
     * Whether the device can use the {@code IS_PENDING} media store column. Samsung devices
     * running Android Q cannot.
     */
    public static boolean supportsMediaStoreIsPending(){
        @OEM String deviceOEM = getDeviceOEM();
        // An unrecognized vendor is assumed to support the column.
        if (deviceOEM == null) {
            return true;
        }
        switch (deviceOEM) {
            case SAMSUNG:
                // False only on API 29 (Q) for this vendor; earlier and later levels return true.
                return Build.VERSION.SDK_INT != Build.VERSION_CODES.Q;
            case REALME:
            case OPPO:
            case VIVO:
            case HUAWEI:
            case CUBOT:
            case DOOGEE:
            case XIAOMI:
            default:
                return true;
        }
    }

    /**
     * Whether this device may report audio route changes with a delay, so callers should wait
     * a short while for the audio route state to arrive.
     */
    public static boolean probablyNeedsDelayedAudioRouteRegistration() {
        // Both checks are exact and case-sensitive, so only one brand and device code pair
        // matches.
        return "POCO".equals(Build.BRAND) && "alioth".equals(Build.DEVICE);
    }
}
