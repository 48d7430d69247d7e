/*
 * Returns a component's class name without its package or outer classes: "a.b.Outer$Inner" gives
 * "Inner".
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

final class ComponentNameUtil {
    private ComponentNameUtil() {
    }

    static String getSimpleName(ComponentName componentName) {
        final String className = componentName.getClassName();
        final int start = Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1;
        return className.substring(start);
    }
}
