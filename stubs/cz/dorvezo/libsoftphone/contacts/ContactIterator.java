// Stand-in for the libsoftphone engine's Java API: a pass through listed contacts.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

import java.util.Iterator;

import cz.dorvezo.ali.Json;

/**
 * Iterates contacts, each a dictionary of the contact's fields.
 */
public class ContactIterator implements Iterator<Json.Dict> {
    private final Iterator<Json.Dict> mContacts;

    public ContactIterator(@NonNull Iterator<Json.Dict> contacts) {
        mContacts = contacts;
    }

    @Override
    public boolean hasNext() {
        return mContacts.hasNext();
    }

    @Override
    public Json.Dict next() {
        return mContacts.next();
    }
}
