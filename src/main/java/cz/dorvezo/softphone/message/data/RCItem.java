/*
 * Holds one entry of a mixed list: a message event, a contact or a header text. The constructor
 * used fixes the type code for good. Only the matching getter returns a value and the other two
 * fields stay null, so callers should branch on getRCItemType first.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * List item that holds either a message event, a contact or a header text.
 */
public class RCItem {
    public static final int RC_ITEM_TYPE_MESSAGE = 1;
    public static final int RC_ITEM_TYPE_CONTACT = 2;
    public static final int RC_ITEM_TYPE_HEADER = 3;

    private final int mRCItemType;
    private String mHeaderText;
    private MessageEvent mMessageEvent;
    private Contact mContact;

    public RCItem(@NonNull MessageEvent messageEvent) {
        mMessageEvent = messageEvent;
        mRCItemType = RC_ITEM_TYPE_MESSAGE;
    }

    public RCItem(@NonNull Contact contact) {
        mContact = contact;
        mRCItemType = RC_ITEM_TYPE_CONTACT;
    }

    /**
     * Unlike the other two constructors, this one does not mark its argument non-null.
     */
    public RCItem(String headerText) {
        mHeaderText = headerText;
        mRCItemType = RC_ITEM_TYPE_HEADER;
    }

    public int getRCItemType() {
        return mRCItemType;
    }

    public MessageEvent getMessageEvent() {
        return mMessageEvent;
    }

    public Contact getContact() {
        return mContact;
    }

    public String getHeaderText() {
        return mHeaderText;
    }

}
