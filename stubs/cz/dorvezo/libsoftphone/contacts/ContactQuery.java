// Stand-in for the libsoftphone engine's Java API: which contacts of a source to list.
package cz.dorvezo.libsoftphone.contacts;

/**
 * The filter of a contact listing; ids null lists all contacts.
 */
public class ContactQuery {
    /** Only the contacts that have a phone number. */
    public boolean onlyWithPhoneNumbers;
    /** Only the contacts with these ids. */
    public String[] ids;
}
