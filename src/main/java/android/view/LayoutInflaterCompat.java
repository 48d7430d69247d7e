/*
 * Builds a view from a layout tag name: a name without a dot is a platform class, a name with a
 * dot is a full class name. From Q the inflater does the lookup itself. Null means no class
 * matched or inflation failed.
 */
package android.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Creates views by their layout tag name the way the platform inflater does it.
 */
public final class LayoutInflaterCompat {
    private LayoutInflaterCompat() {
    }

    @Nullable
    public static View createAndroidView(@NonNull LayoutInflater inflater, @NonNull Context context,
                                         @NonNull String name, @NonNull AttributeSet attrs) {
        final boolean platform = name.indexOf('.') == -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return platform
                        ? inflater.onCreateView(context, null, name, attrs)
                        : inflater.createView(context, name, null, attrs);
            }
            if (!platform) {
                return inflater.createView(name, null, attrs);
            }
            // Before Q each platform package is tried in turn. A miss moves on to the next
            // package, and missing in all four gives null.
            for (String prefix : new String[]{"android.widget.", "android.webkit.", "android.app.", "android.view."}) {
                try {
                    return inflater.createView(name, prefix, attrs);
                } catch (ClassNotFoundException ignored) {
                    // try the next package
                }
            }
            return null;
        } catch (ClassNotFoundException | InflateException e) {
            return null;
        }
    }
}
