// Stand-in for the libsoftphone engine's application directories (native cz.dorvezo.app.Application.Path).
package cz.dorvezo.shadows;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The engine's directories: data is the app's private "data" directory (where the provisioning is kept), temp a
 * "tmp" directory in the cache, cache the app's cache directory.
 */
@Implements(className = "cz.dorvezo.app.Application$Path")
public class ShadowApplicationPath {
    @Implementation
    public static File data() {
        return AndroidUtil.getApplicationContext().getDir("data", Context.MODE_PRIVATE);
    }

    @Implementation
    public static File temp() {
        final File temp = new File(cache(), "tmp");
        temp.mkdirs();
        return temp;
    }

    @Implementation
    public static File cache() {
        return AndroidUtil.getApplicationContext().getCacheDir();
    }
}
