/*
 * Feeds the effective locale list into the native translation layer. onServiceCreated builds
 * mSystemLocale, which reloads the device locales whenever ACTION_LOCALE_CHANGED is broadcast. It
 * then observes a LiveData combining the app override with that system list, and onChanged
 * forwards each non-null value to NativeTranslations. appLocaleChanged sets the override, while
 * getCurrentLocales exposes only the system list.
 */
package cz.dorvezo.libsoftphone.support.service;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.LiveBroadcastReceiver;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.translations.NativeTranslations;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LocaleServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements LocaleService, Observer<List<Locale>> {

    private final MutableLiveData<List<Locale>> mAppLocale = new MutableLiveData<>();
    /**
     * Assigned only in onServiceCreated, so getCurrentLocales returns null if called before the
     * service is created.
     */
    private LiveData<List<Locale>> mSystemLocale;

    @Override
    public void onServiceCreated() {
        mSystemLocale = LiveBroadcastReceiver.withLoader(this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED),
                intent -> ResourcesCompat.getInstance().getCurrentLocales(getResources()));
        // fall back to system locales while the app locale is null
        FluentLiveData.of(mAppLocale).fill(mSystemLocale, Objects::isNull).get().observe(this, this);
    }

    @Override
    public void onChanged(List<Locale> locale) {
        // Null values are skipped because NativeTranslations.localesChanged rejects a null list
        // with NullPointerException.
        if (locale == null) {
            return;
        }
        NativeTranslations.localesChanged(locale);
    }

    @Override
    public LiveData<List<Locale>> getCurrentLocales() {
        // Returns the device locales even while an app override is set in mAppLocale.
        return mSystemLocale;
    }

    @Override
    public void appLocaleChanged(List<Locale> newLocale) {
        // MutableLiveData.setValue must run on the main thread; the observer registered in
        // onServiceCreated then pushes the result to native code.
        mAppLocale.setValue(newLocale);
    }
}
