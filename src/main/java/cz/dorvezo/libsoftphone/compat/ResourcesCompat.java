/*
 * Reads and changes the locales of an app's Resources in one of two ways chosen by platform level.
 * Api1 keeps only a single locale: it reads Configuration.locale and writes the head of the list
 * back with updateConfiguration on the same Resources. Api24 inherits getConfiguration from Api1
 * and overrides both locale methods to use LocaleList. Its changeLocale builds a new Context from
 * the edited configuration, so callers must use the Context that comes back.
 */
package cz.dorvezo.libsoftphone.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.commons.ref.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Get information about the resources
 */
public
interface ResourcesCompat
{
    Lazy<ResourcesCompat> sInstance = Lazy.of(() ->
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                return new Api24();
            }
        else
            {
                return new Api1();
            }
    });

    static ResourcesCompat getInstance()
    {
        return sInstance.get();
    }

    List<Locale> getCurrentLocales(Resources resources);

    Context changeLocale(Context context, List<Locale> locales);

    Configuration getConfiguration(Resources resources);

    class Api1 implements ResourcesCompat
    {

        @Override
        public List<Locale> getCurrentLocales(@NonNull Resources resources)
        {
            // The result is always a one-element list.
            List<Locale> locales = new ArrayList<>();

            // Only a single locale is available here
            locales.add(getConfiguration(resources).locale);

            return locales;
        }

        @Override
        public Configuration getConfiguration(@NonNull Resources resources)
        {
            return resources.getConfiguration();
        }

        @Override
        public Context changeLocale(Context context, List<Locale> locales)
        {
            Objects.requireNonNull(context, "context is null");
            Objects.requireNonNull(locales, "locales is null");
            // An empty list is rejected here, before locales.get(0) is reached.
            if (locales.size() <= 0)
                {
                    throw new IllegalArgumentException("locales are empty");
                }

            final Resources resources = context.getResources();
            final Configuration configuration = resources.getConfiguration();

            // Set the locale to the head of the list.
            configuration.locale = locales.get(0);

            //noinspection deprecation
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            // Api1 changes the configuration in place, so the same context comes back.
            return context;
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    class Api24 extends Api1 implements ResourcesCompat
    {
        @Override
        public List<Locale> getCurrentLocales(@NonNull Resources resources)
        {
            // The LocaleList is copied into an ArrayList in its original order, so the first entry
            // is still the preferred locale.
            final LocaleList locales = getConfiguration(resources).getLocales();
            final List<Locale> localeList = new ArrayList<>();

            for (int i = 0; i < locales.size(); i++)
            {
                localeList.add(locales.get(i));
            }

            return localeList;
        }

        @Override
        public Context changeLocale(Context context, List<Locale> locales)
        {
            Objects.requireNonNull(context, "context is null");
            Objects.requireNonNull(locales, "locales is null");
            if (locales.size() <= 0)
            {
                throw new IllegalArgumentException("locales are empty");
            }

            // On Android N and up, multiple locales are supported; the layout direction follows the first one.
            final Configuration configuration = getConfiguration(context.getResources());

            // The whole list is kept, in order.
            configuration.setLocales(new LocaleList(locales.toArray(new Locale[0])));
            configuration.setLayoutDirection(locales.get(0));

            // The caller's original context is not passed to updateConfiguration here; the new
            // locales reach only the Context that is returned.
            return context.createConfigurationContext(configuration);
        }
    }
}
