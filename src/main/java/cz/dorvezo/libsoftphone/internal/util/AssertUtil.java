/*
 * Tells whether the running application is marked debuggable in its application info, answering
 * false while no context is available.
 */
package cz.dorvezo.libsoftphone.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import cz.dorvezo.ali.AndroidUtil;

public final class AssertUtil {

    private AssertUtil() {
        // no instances
    }

    public static boolean isDebug() {
        final Context context = AndroidUtil.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
