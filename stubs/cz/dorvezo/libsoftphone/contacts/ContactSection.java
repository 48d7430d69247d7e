// Stand-in for the libsoftphone engine's Java API: a section of the alphabetical contact list.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

/**
 * A section of the contact list (e.g. the contacts starting with "A"): its title and how many contacts it has.
 */
public final class ContactSection {
    public final String title;
    public final int count;

    public ContactSection(@NonNull String title, int count) {
        this.title = title;
        this.count = count;
    }
}
