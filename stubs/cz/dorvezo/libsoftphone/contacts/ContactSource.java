// Stand-in for the libsoftphone engine's Java API: a source of contacts.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A source of contacts, named by its value (e.g. "addressBook"). There is one instance per value, so sources
 * can be compared with ==.
 */
public final class ContactSource {
    private static final Map<String, ContactSource> sSources = new HashMap<>();

    /** The contacts of the device. */
    public static final ContactSource ADDRESS_BOOK = from("addressBook");
    /** The contacts of the BroadSoft directory. */
    public static final ContactSource BROADSOFT = from("broadsoft");

    public final String value;

    private ContactSource(@NonNull String value) {
        this.value = value;
    }

    public static ContactSource from(@Nullable String value) {
        if (value == null) return null;
        synchronized (sSources) {
            ContactSource source = sSources.get(value);
            if (source == null) {
                source = new ContactSource(value);
                sSources.put(value, source);
            }
            return source;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
