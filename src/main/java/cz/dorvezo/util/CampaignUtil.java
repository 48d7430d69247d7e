/*
 * Records, once per installation, which package initiated the app's install, in the private
 * "campaign" preferences. The presence of the installer key marks that the lookup has already run.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Remembers where the app was installed from (the store that installed it), once per installation.
 */
public final class CampaignUtil {
    private static final Log LOG = new Log(CampaignUtil.class);
    private static final String PREFERENCES = "campaign";
    private static final String KEY_INSTALLER = "installer";

    private CampaignUtil() {
    }

    public static void fetchReferrerInfo() {
        Context context = AndroidUtil.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Once the key exists, whatever it holds, later calls return at once, so the package
        // manager is asked only the first time.
        if (preferences.contains(KEY_INSTALLER)) return;
        String installer = null;
        try {
            // From Android R on, InstallSourceInfo gives the initiating package; older versions
            // use getInstallerPackageName instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                installer = info.getInitiatingPackageName();
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // A failed lookup is only logged; the value is still saved below, so it is not
            // retried.
            LOG.warning("Cannot read the install source: %s", e);
        }
        LOG.info("Installed by %s", installer);
        // A null installer is saved as an empty string so that the key is present afterwards.
        preferences.edit().putString(KEY_INSTALLER, installer != null ? installer : "").apply();
    }
}
