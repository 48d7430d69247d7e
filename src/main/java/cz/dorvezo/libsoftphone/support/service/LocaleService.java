package cz.dorvezo.libsoftphone.support.service;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.List;
import java.util.Locale;

/**
 * SDK service tracking the locales and passing them to the native translations.
 */
public interface LocaleService extends SDKServices.Service {

    LiveData<List<Locale>> getCurrentLocales();

    void appLocaleChanged(List<Locale> newLocale);
}
