// Stand-in for the libsoftphone engine's Java API: the identity of a contact.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A contact: its source and its id within the source.
 */
public final class ContactId {
    public final ContactSource source;
    public final String id;

    public ContactId(ContactSource source, String id) {
        this.source = source;
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContactId && source == ((ContactId) other).source
                && Objects.equals(id, ((ContactId) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, id);
    }

    @NonNull
    @Override
    public String toString() {
        return source + ":" + id;
    }
}
