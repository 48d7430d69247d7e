/*
 * Caches translated strings by key and by locale list, filling entries on demand from
 * NativeTranslations. Singular text is nested as key, then locale list (capacity 1). Plural text
 * adds a third level by quantity (capacity 10), whose loader calls getQuantity. initialize
 * installs built-in keys answered by Android APIs instead of native code. reset drops every cached
 * entry, installs those built-ins again, and then notifies listeners registered through
 * addOnResetListener.
 */
package cz.dorvezo.libsoftphone.translations;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class StringsHolder {
    /**
     * Each key gets its own LazyMap with capacity 1, whose loader calls NativeTranslations.get
     * with that key and the requested locale list.
     */
    private final Map<String, Map<List<Locale>, String>> mSingulars = LazyMap.empty(
            key -> LazyMap.leastRecentlyUsed(1, locale -> NativeTranslations.get(locale, key))
    );
    private final Map<String, Map<List<Locale>, Map<Integer, String>>> mPlurals = LazyMap.empty(key ->
            LazyMap.leastRecentlyUsed(1, locale ->
                    LazyMap.leastRecentlyUsed(10, quantity -> NativeTranslations.getQuantity(locale, key, quantity))
            )
    );
    /**
     * LinkedHashSet runs listeners in registration order and ignores a listener that is added
     * twice.
     */
    private final Set<Runnable> mOnResetListeners = new LinkedHashSet<>();

    public StringsHolder() {
        // Built-in keys must be installed before the first lookup; otherwise mSingulars would
        // route them to native code.
        initialize();
    }

    public Set<Locale> getSupportedLocales() {
        Set<Locale> locales = NativeTranslations.getSupportedLocales();
        // When native code is unavailable or reports nothing, the device default locale is the
        // only supported one.
        return locales == null ? Collections.singleton(Locale.getDefault()) : locales;
    }

    public void reset() {
        mSingulars.clear();
        mPlurals.clear();
        // Re-running initialize after clearing keeps the built-in keys; without it they would fall
        // through to native lookups after a reset.
        initialize();
        dispatchOnReset();
    }

    @Nullable
    public String getText(List<Locale> locales, String key) {
        Objects.requireNonNull(locales, "locale is null");
        Objects.requireNonNull(key, "name is null");
        Map<List<Locale>, String> byLocale = mSingulars.get(key);
        // The nested map for a key may be missing; the caller then receives null instead of an
        // exception.
        if (byLocale == null) {
            return null;
        }
        // Lists are compared in order, so [en, cs] and [cs, en] are different keys and each
        // triggers its own load.
        return byLocale.get(locales);
    }

    @Nullable
    public String getQuantityText(List<Locale> locales, String key, int quantity) {
        Objects.requireNonNull(locales, "locale is null");
        Objects.requireNonNull(key, "name is null");
        Map<List<Locale>, Map<Integer, String>> byLocale = mPlurals.get(key);
        if (byLocale == null) {
            return null;
        }
        Map<Integer, String> byQuantity = byLocale.get(locales);
        if (byQuantity == null) {
            return null;
        }
        // The int quantity is boxed to an Integer key, so 1 and 2 are cached as separate entries.
        return byQuantity.get(quantity);
    }

    public Disposable addOnResetListener(Runnable listener) {
        mOnResetListeners.add(listener);
        // Disposing removes the listener by equality, so disposing twice does nothing the second
        // time.
        return Disposable.fromRunnable(() -> mOnResetListeners.remove(listener));
    }

    private void dispatchOnReset() {
        // Iterating over a copy lets a listener add or dispose listeners during dispatch without
        // ConcurrentModificationException.
        for (Runnable onResetListener : new LinkedHashSet<>(mOnResetListeners)) {
            onResetListener.run();
        }
    }

    private void addDefaultSingular(String key, Function<List<Locale>, String> loader) {
        // put replaces the native-backed loader that mSingulars would otherwise create lazily for
        // this key.
        mSingulars.put(key, LazyMap.leastRecentlyUsed(1, loader));
    }

    private void initialize() {
        // The locale is ignored here because the application id is the same in every language.
        addDefaultSingular("application_id", locale -> AndroidUtil.getApplicationId());
        // getBackgroundPermissionOptionLabel exists only from API 30; on older devices this key
        // falls through to native lookup.
        if (Build.VERSION.SDK_INT >= 30) {
            addDefaultSingular("bg_permission_option_label", locale -> {
                Context context = AndroidUtil.getContext();
                ResourcesCompat instance = ResourcesCompat.getInstance();
                // The label is read through a context that carries the requested locale list, so
                // it comes back in that language.
                Context withConfig = instance.changeLocale(context, locale);
                return withConfig.getPackageManager().getBackgroundPermissionOptionLabel().toString();
            });
        }
    }
}
