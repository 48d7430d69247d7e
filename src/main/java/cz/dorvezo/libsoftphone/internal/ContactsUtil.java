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
     * @param contactId the id of an address book contact
     * @return the lookup uri of the address book contact, null when it does not exist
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

    /**
     * @return whether the source is one of the contact sources the app is configured with
     */
    public static boolean isContactSourceConfigured(ContactSource source) {
        return source != null && Arrays.asList(Instance.Contacts.getSources()).contains(source);
    }

    public static LoginState getLoginState(ContactSource source) {
        return Instance.Contacts.getLoginState(source);
    }

    /**
     * Forgets the credentials of an online source and its contacts.
     */
    public static void logOut(ContactSource source) {
        Instance.Contacts.logOut(source);
    }
}
