/*
 * Reports whether the app may change the Do Not Disturb policy, answering false when no
 * notification manager is available.
 */
package cz.dorvezo.libsoftphone.internal;

import android.app.NotificationManager;

import cz.dorvezo.ali.AndroidUtil;

public final class DndUtil {

    private DndUtil() {
    }

    public static boolean hasDndAccess() {
        NotificationManager manager = AndroidUtil.getSystemService(NotificationManager.class);
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }
}
