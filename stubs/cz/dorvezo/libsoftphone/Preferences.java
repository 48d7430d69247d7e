// Stand-in for the libsoftphone engine: the engine's preference keys, persisted in the app's SharedPreferences.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Preference keys of the engine. Values come, in this order, from what was set, from the provisioning
 * ({@link #setProvisioned}) and from the key's default. Every change is written to the "libsoftphone" shared
 * preferences and reported by {@link Listeners.OnSettingsChanged}.
 */
public class Preferences {
    private final SharedPreferences mStore;
    private final Map<String, String> mProvisioned = new java.util.HashMap<>();

    public final Key<String> initialWizardSteps = new Key<>("initialWizardSteps", "");
    public final Key<String> recordingStorage = new Key<>("recordingStorage", "");
    public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 3);
    public final Key<Boolean> useProximitySensorForIncomingCalls = new Key<>("useProximitySensorForIncomingCalls", false);

    public Preferences(Context context) {
        mStore = context.getSharedPreferences("libsoftphone", Context.MODE_PRIVATE);
    }

    void setProvisioned(Map<String, String> values) {
        mProvisioned.clear();
        mProvisioned.putAll(values);
    }

    public class Key<T> {
        private final String mName;
        private final T mDefault;

        public Key(String name) {
            this(name, null);
        }

        public Key(String name, T defaultValue) {
            mName = name;
            mDefault = defaultValue;
        }

        public String getName() {
            return mName;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            final Object stored = mStore.getAll().get(mName);
            if (stored != null) return (T) stored;
            final String provisioned = mProvisioned.get(mName);
            if (provisioned != null) return (T) convert(provisioned);
            return mDefault;
        }

        public void set(T value) {
            final SharedPreferences.Editor editor = mStore.edit();
            if (value == null) editor.remove(mName);
            else if (value instanceof Boolean) editor.putBoolean(mName, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(mName, (Integer) value);
            else if (value instanceof Long) editor.putLong(mName, (Long) value);
            else if (value instanceof Float) editor.putFloat(mName, (Float) value);
            else editor.putString(mName, value.toString());
            editor.apply();
            Instance.notifySettingsChanged();
        }

        public void reset() {
            mStore.edit().remove(mName).apply();
            Instance.notifySettingsChanged();
        }

        private Object convert(String text) {
            if (mDefault instanceof Boolean) return Boolean.parseBoolean(text) || "1".equals(text);
            try {
                if (mDefault instanceof Integer) return Integer.parseInt(text.trim());
                if (mDefault instanceof Long) return Long.parseLong(text.trim());
                if (mDefault instanceof Float) return Float.parseFloat(text.trim());
            } catch (NumberFormatException e) {
                return mDefault;
            }
            return text;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
