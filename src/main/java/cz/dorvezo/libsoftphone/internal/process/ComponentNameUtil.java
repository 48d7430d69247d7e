package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

final class ComponentNameUtil {
    private ComponentNameUtil() {
    }

    /**
     * @return the simple name of the component class, e.g. "PhoneCallService" for
     * "cz.dorvezo.libsoftphone.internal.process.ServiceBundle$PhoneCallService"
     */
    static String getSimpleName(ComponentName componentName) {
        final String className = componentName.getClassName();
        final int start = Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1;
        return className.substring(start);
    }
}
