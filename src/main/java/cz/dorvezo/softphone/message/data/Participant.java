package cz.dorvezo.softphone.message.data;

import cz.dorvezo.contact.Contact;

/**
 * A contact picked as a participant of a new conversation.
 */
public class Participant {
    private final Contact mContact;

    public Participant(Contact contact) {
        mContact = contact;
    }

    public Contact getContact() {
        return mContact;
    }
}
