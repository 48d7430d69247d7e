package cz.dorvezo.forms.storage;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

/**
 * Keeps the values in the engine's preferences, a widget key naming a preference key.
 */
public class PreferencesStorage implements Storage {

    @Override
    public Object get(String key) {
        return preference(key).get();
    }

    @Override
    public void set(String key, Object value) {
        preference(key).set(value);
    }

    private static Preferences.Key<Object> preference(String key) {
        return Instance.preferences.new Key<>(key);
    }
}
