/*
 * Static bridge to native translation lookups that passes locale lists across JNI as arrays of BCP
 * 47 language tags and converts tags back into Locale objects. The lookup methods return null
 * without calling native code when AndroidUtil has no context, which isLibraryLoaded takes as the
 * sign that the library is usable. localesChanged skips that check and instead swallows
 * UnsatisfiedLinkError, so a locale change made before the library links is dropped rather than
 * thrown.
 */
package cz.dorvezo.libsoftphone.translations;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class NativeTranslations {

    @Nullable
    public static String get(List<Locale> locales, String key) {
        if (!isLibraryLoaded()) {
            return null;
        }
        // Locale order is kept, so [en-US, cs] reaches native code as {"en-US", "cs"}, which lets
        // native code treat the first tag as the preferred one.
        return getNative(localesToNative(locales), key);
    }

    @Nullable
    public static String getQuantity(List<Locale> locales, String key, int quantity) {
        if (!isLibraryLoaded()) {
            return null;
        }
        // The quantity is passed through unchanged, so native code selects the plural form.
        return getQuantityNative(localesToNative(locales), key, quantity);
    }

    @Nullable
    public static Set<Locale> getSupportedLocales() {
        if (!isLibraryLoaded()) {
            return null;
        }
        Collection<String> locales = getSupportedLocalesNative();
        // A null from native code is passed on as null rather than as an empty set.
        if (locales == null) {
            return null;
        }
        // Collecting into a set drops duplicate tags, so two "cs-CZ" entries yield one Locale.
        return locales.stream().map(NativeTranslations::localeFromNative).collect(Collectors.toSet());
    }

    private NativeTranslations() {
        // static class
    }

    private static String[] localesToNative(List<Locale> locales) {
        Objects.requireNonNull(locales, "locale is null");
        // For example, new Locale("cs", "CZ") becomes "cs-CZ".
        return locales.stream().map(Locale::toLanguageTag).toArray(String[]::new);
    }

    private static Locale localeFromNative(String languageTag) {
        Objects.requireNonNull(languageTag, "locale is null");
        return Locale.forLanguageTag(languageTag);
    }

    private static boolean isLibraryLoaded() {
        // Having an Android context is the only check made here; the native library itself is not
        // probed.
        return AndroidUtil.hasContext();
    }

    public static void localesChanged(List<Locale> locale) {
        Objects.requireNonNull(locale, "locale is null");
        // Same tag conversion as localesToNative, but duplicated here so the null message and the
        // error handling stay local.
        String[] languageTags = locale.stream().map(Locale::toLanguageTag).toArray(String[]::new);
        try {
            // A missing native symbol throws UnsatisfiedLinkError, which is caught so callers such
            // as LocaleServiceImpl.onChanged never fail.
            localeChangedNative(languageTags);
        } catch (UnsatisfiedLinkError ignored) {
            // lib not loaded
        }
    }

    @JNI
    @Nullable
    private static native String getNative(String[] locales, String key);

    @JNI
    @Nullable
    private static native String getQuantityNative(String[] locales, String key, int quantity);

    @JNI
    @Nullable
    private static native ArrayList<String> getSupportedLocalesNative();

    @JNI
    private static native void localeChangedNative(String[] locales);
}
