package cz.dorvezo.theme.matcher;

import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.Objects;

/**
 * Matches {@linkplain Theme#addModifier(View, String) modifiers} against its {@link Preferences.Key prefkey} value.
 *
 * Uses following JSON configuration.
 * <pre>{@code
 *     {
 *         "key": "prefkey_name",
 *         "value": "value required by the prefkey" // prefkey value can be string, int, double or bool
 *     }
 * }
 * </pre>
 *
 * @see Theme#addModifier(android.view.View, String)
 * @see Preferences.Key#get()
 * @see Theme
 */
public class PrefKeyMatcher implements Matcher {

    private static final Log LOG = Theme.createLog(PrefKeyMatcher.class);
    protected Preferences.Key<?> mPrefkey;
    protected Object mValue;

    public PrefKeyMatcher(Json json) {
        final Json.Dict dict = json.asDict();
        if (dict == null) {
            return;
        }

        final String keyName = Types.getString(dict.get(Attributes.KEY));
        if (TextUtils.isEmpty(keyName)) {
            LOG.error("Invalid prefkey name");
            return;
        } else {
            mPrefkey = tryLoadPrefkey(Objects.requireNonNull(keyName));
        }

        mValue = getValue(dict.get(Attributes.VALUE));

        if (mValue == null) {
            LOG.error("Invalid matcher value: " + dict.get(Attributes.VALUE));
        }

    }

    /**
     * Converts json value into primitive java value - {@link String}, {@link Double},  {@link Integer} or {@link Boolean}.
     *
     * @param json the value to convert, may be {@code null}
     * @return Java primitive value or {@code null} if json is not compatible with above types.
     */
    protected Object getValue(Json json) {
        if (json == null) return null;
        if (json.isBool()) return json.asBool();
        if (json.isString()) return json.asString();
        if (json.isDouble()) return json.asDouble();
        if (json.isInt()) return json.asInt();
        return null;
    }

    private Preferences.Key<Object> tryLoadPrefkey(String keyName) {
        if (TextUtils.isEmpty(keyName)) return null;

        if (Instance.preferences == null) {
            LOG.debug("Cannot load prefkeys before SDK initialization.");
            return null;
        }

        return Instance.preferences.new Key<>(keyName);
    }

    @Override
    public boolean match(View view) {
        Preferences.Key<?> prefkey = mPrefkey;
        return prefkey != null && prefkey.get().equals(mValue);
    }

    public static class Attributes extends Condition.Attributes {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }
}
