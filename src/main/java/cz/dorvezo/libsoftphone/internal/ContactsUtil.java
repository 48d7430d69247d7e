/*
 * Resolves address-book contact ids to lookup URIs and answers questions about the configured
 * contact sources, passing login state and logout straight on to Instance.Contacts.
 */
package cz.dorvezo.libsoftphone.internal;

import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;

import java.util.Arrays;

/**
 * Helpers around the contact sources: address book lookup uris and the login of the online sources.
 */
public final class ContactsUtil {

    private ContactsUtil() {
    }

    /**
     * Builds the contact's content URI from its id and asks the content resolver for the lookup
     * URI. Returns null when no contact matches, or when the query throws SecurityException or
     * IllegalArgumentException.
     */
    public static String getLookupUri(String contactId) {
        try {
            Uri uri = ContactsContract.Contacts.getLookupUri(AndroidUtil.getContext().getContentResolver(),
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
            return uri != null ? uri.toString() : null;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isContactSourceConfigured(ContactSource source) {
        // A null source is never configured; any other source must equal one of the sources
        // currently listed.
        return source != null && Arrays.asList(Instance.Contacts.getSources()).contains(source);
    }

    public static LoginState getLoginState(ContactSource source) {
        return Instance.Contacts.getLoginState(source);
    }

    public static void logOut(ContactSource source) {
        Instance.Contacts.logOut(source);
    }
}
