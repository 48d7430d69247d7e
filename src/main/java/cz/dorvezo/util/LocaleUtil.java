package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;

import java.util.Collections;
import java.util.Locale;

/**
 * The locale of the app's texts: the first system locale. In the pseudo-locale "en-XA" (accented English, enabled
 * in the developer options) the app runs in translation mode and shows resource names instead of the translations.
 */
public final class LocaleUtil {

    private static final Locale PSEUDO_LOCALE = new Locale("en", "XA");

    private LocaleUtil() {
    }

    public static Locale get() {
        return ResourcesCompat.getInstance().getCurrentLocales(Resources.getSystem()).get(0);
    }

    public static Locale getDefaultFormatLocale() {
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    public static boolean isTranslationModeEnabled() {
        return PSEUDO_LOCALE.equals(get());
    }

    public static Context apply(Context base) {
        return ResourcesCompat.getInstance().changeLocale(base, Collections.singletonList(get()));
    }

    @SuppressWarnings("deprecation")
    public static void apply(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = AndroidUtil.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
