/*
 * Maps a locale and an integer count to one of six plural categories. getInstance picks one
 * implementation by platform level: Api24 asks android.icu.text.PluralRules, and Api1 goes through
 * the hidden libcore.icu.NativePluralRules class via InterfaceBinder. Both look up a per-locale
 * rules object through a LazyMap under a static lock. Both turn the platform's answer into a
 * lowercase keyword, and Quantity.fromString maps that keyword to the enum.
 */
package cz.dorvezo.libsoftphone.compat;

import android.icu.text.PluralRules;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.support.InterfaceBinder;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Get a plural form based on the locale and the number of items.
 *
 * @implNote In API 24 we use {@link android.icu.text.PluralRules}. In APIs below, we try accessing internal API
 *           {@code libcore.icu.NativePluralRules}. If the class is not available, an {@link IllegalStateException} is thrown.
 */
public
interface PluralRulesCompat
{
    enum Quantity
    {
        Zero,
        One,
        Two,
        Few,
        Many,
        Other;

        public static Quantity fromString(String name)
        {
            Objects.requireNonNull(name, "name is null");

            // Lowercasing with Locale.ROOT keeps the match independent of the device's language,
            // so "ONE" still becomes One. Any unrecognised keyword, such as "" or "foo", falls to
            // Other, and a null name throws NullPointerException.
            switch (name.toLowerCase(Locale.ROOT))
            {
                case "zero":
                    return Zero;
                case "one":
                    return One;
                case "two":
                    return Two;
                case "few":
                    return Few;
                case "many":
                    return Many;
                default:
                    return Other;
            }
        }
    }

    /**
     * Build.VERSION_CODES.N is API 24, which gives Api24 its name.
     */
    Lazy<PluralRulesCompat> sInstance = Lazy.of(() ->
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

    static PluralRulesCompat getInstance()
    {
        return sInstance.get();
    }

    Quantity getQuantity(Locale locale, int number);

    @RequiresApi(Build.VERSION_CODES.N)
    class Api24 implements PluralRulesCompat
    {
        private static final Object sSync = new Object();
        /**
         * PluralRules::forLocale is the map's loader, so the rules for a locale are built only
         * when that locale is first asked for.
         */
        private final Map<Locale, PluralRules> mPluralRule = LazyMap.empty(PluralRules::forLocale);

        @NonNull
        private PluralRules getPluralRule(Locale locale)
        {
            // The lock is static, so every Api24 instance shares it while reading the map.
            synchronized (sSync)
            {
                return mPluralRule.get(locale);
            }
        }

        @Override
        public Quantity getQuantity(Locale locale, int number)
        {
            // select takes the int as a double and returns a keyword such as "few", which
            // fromString then maps to Few.
            return Quantity.fromString(getPluralRule(locale).select(number));
        }
    }

    /**
     * @implNote This implementation calls the internal private API {@code libcore.icu.NativePluralRules}, which
     *           is not available on every device.
     */
    class Api1 implements PluralRulesCompat
    {
        private static final Object sSync = new Object();
        /**
         * A missing hidden class becomes an IllegalStateException. It is raised on the first get,
         * which happens the first time getQuantity asks for a locale that is not in the map yet.
         */
        private static final Lazy<INativePluralRules> sPluralRuleProxy = Lazy.of(() ->
        {
            // Bind the interface to the hidden libcore class
            try
            {
                return new InterfaceBinder<>(INativePluralRules.class, "libcore.icu.NativePluralRules")
                        .getStatic();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("Cannot resolve libcore.icu.NativePluralRules");
            }
        });
        private final Map<Locale, INativePluralRules> mPluralRule = LazyMap.empty(locale -> sPluralRuleProxy.get().forLocale(locale));

        private INativePluralRules getPluralRule(Locale locale)
        {
            synchronized (sSync)
            {
                return mPluralRule.get(locale);
            }
        }

        @Override
        public Quantity getQuantity(Locale locale, int number)
        {
            // The hidden class returns an int category. For example, 3 goes through countToString
            // as "few" and comes back as Few.
            return Quantity.fromString(INativePluralRules.countToString(getPluralRule(locale).quantityForInt(number)));
        }

        // Mirrors the hidden class through a thin interface, so the constants are copied
        @SuppressWarnings("java:S3739")
        interface INativePluralRules
        {
            int ZERO = 0;
            int ONE = 1;
            int TWO = 2;
            int FEW = 3;
            int MANY = 4;
            int OTHER = 5;

            /**
             * Only the values 0 to 5 are named. Any other value, such as 7 or -1, yields "other".
             */
            static String countToString(int count)
            {
                switch (count)
                {
                    case ZERO:
                        return "zero";
                    case ONE:
                        return "one";
                    case TWO:
                        return "two";
                    case FEW:
                        return "few";
                    case MANY:
                        return "many";
                    default:
                        return "other";
                }
            }

            INativePluralRules forLocale(Locale locale);

            int quantityForInt(int n);
        }
    }
}
