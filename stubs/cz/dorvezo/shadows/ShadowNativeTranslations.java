// Stand-in for the libsoftphone engine's translations (native NativeTranslations): the app's own string resources.
package cz.dorvezo.shadows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.translations.NativeTranslations;

/**
 * The engine's translation tables are the app's string and plurals resources: a key is a resource name, looked up
 * in the first of the given locales the app has it for. The lookups go to the plain resources of the application's
 * base context, never through the app's own Resources wrapper (which asks the translations).
 */
@Implements(NativeTranslations.class)
public class ShadowNativeTranslations {
    /** The locales last reported by the app; used when a lookup names none. */
    private static String[] sLocales = new String[0];
    /** Texts the app hands to the engine (the login screen's), found before the resources. */
    static final java.util.Map<String, String> sProvided = new java.util.concurrent.ConcurrentHashMap<>();

    /** A new process knows no texts of a login screen. */
    @Resetter
    public static void reset() {
        sProvided.clear();
        sLocales = new String[0];
    }

    @Implementation
    protected static String getNative(String[] locales, String key) {
        if (sProvided.containsKey(key)) return sProvided.get(key);
        final Resources res = resources(locales);
        final int id = res.getIdentifier(key, "string", AndroidUtil.getApplicationContext().getPackageName());
        return id == 0 ? null : res.getString(id);
    }

    @Implementation
    protected static String getQuantityNative(String[] locales, String key, int quantity) {
        final Resources res = resources(locales);
        final int id = res.getIdentifier(key, "plurals", AndroidUtil.getApplicationContext().getPackageName());
        return id == 0 ? null : res.getQuantityString(id, quantity);
    }

    /** The locales the app's resources exist in; the default resources are English. */
    @Implementation
    protected static ArrayList<String> getSupportedLocalesNative() {
        final ArrayList<String> locales = new ArrayList<>();
        locales.add(Locale.ENGLISH.toLanguageTag());
        for (String locale : base().getAssets().getLocales()) {
            final String tag = Locale.forLanguageTag(locale.replace("-r", "-")).toLanguageTag();
            if (!locale.isEmpty() && !locales.contains(tag)) locales.add(tag);
        }
        return locales;
    }

    @Implementation
    protected static void localeChangedNative(String[] locales) {
        sLocales = locales.clone();
    }

    private static Resources resources(String[] locales) {
        final Configuration config = new Configuration(base().getResources().getConfiguration());
        final String tags = String.join(",", locales.length > 0 ? locales : sLocales);
        if (!tags.isEmpty()) config.setLocales(LocaleList.forLanguageTags(tags));
        return base().createConfigurationContext(config).getResources();
    }

    private static Context base() {
        Context context = AndroidUtil.getApplicationContext();
        while (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() != null) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}
