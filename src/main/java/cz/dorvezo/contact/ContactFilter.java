package cz.dorvezo.contact;

import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.util.Objects;

/**
 * What the contact list shows: the contacts of one source, or the smart contacts (the address book contacts
 * reachable through the service).
 */
public class ContactFilter {
    private final ContactSource mSource;
    private final boolean mSmart;
    private final String mLabel;

    public ContactFilter(ContactSource source, boolean smart, String label) {
        mSource = source;
        mSmart = smart;
        mLabel = label;
    }

    public ContactSource getUnderlyingContactSource() {
        return mSource;
    }

    public boolean isSmartContactFilter() {
        return mSmart;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactFilter)) return false;
        ContactFilter other = (ContactFilter) o;
        return mSmart == other.mSmart && Objects.equals(mSource, other.mSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSource, mSmart);
    }
}
