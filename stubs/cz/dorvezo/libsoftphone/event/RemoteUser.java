// Stand-in for the libsoftphone engine's Java API: a remote user of an event.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The other party of a call or a message. What the address matches in the contacts (name, contact, label) is
 * looked up when first asked for, unless it was set.
 * <p>
 * Delivery status of a message to the user: 0 unknown, 1 pending, 2 sent, 3 delivered, 4 read.
 */
public class RemoteUser {
    private String mTransportUri;
    private String mOriginalTransportUri;
    private String mDisplayName;
    private ContactId mContactId;
    private String mContactLabel;
    private boolean mMatched;
    private int mDeliveryStatus;
    private Timestamp mTimeDelivered;
    private Timestamp mTimeRead;

    public RemoteUser() {
    }

    public RemoteUser(@Nullable String transportUri) {
        setTransportUri(transportUri);
    }

    @Nullable
    public String getTransportUri() {
        return mTransportUri;
    }

    public void setTransportUri(@Nullable String transportUri) {
        mTransportUri = transportUri;
        if (mOriginalTransportUri == null) mOriginalTransportUri = transportUri;
        mMatched = false;
    }

    @Nullable
    public String getOriginalTransportUri() {
        return mOriginalTransportUri;
    }

    @NonNull
    public String getGenericUri() {
        return new PeerAddress(mTransportUri).get();
    }

    @Nullable
    public String getDisplayName() {
        match();
        return mDisplayName;
    }

    public void setDisplayName(@Nullable String displayName) {
        mDisplayName = displayName;
    }

    @Nullable
    public ContactId getContactId() {
        match();
        return mContactId;
    }

    public void setContactId(@Nullable ContactId contactId) {
        mContactId = contactId;
    }

    @Nullable
    public String getContactLabel() {
        match();
        return mContactLabel;
    }

    public void setContactLabel(@Nullable String contactLabel) {
        mContactLabel = contactLabel;
    }

    public int getDeliveryStatus() {
        return mDeliveryStatus;
    }

    @Nullable
    public Timestamp getTimeDelivered() {
        return mTimeDelivered;
    }

    @Nullable
    public Timestamp getTimeRead() {
        return mTimeRead;
    }

    public void setDeliveryStatus(int status, @NonNull Timestamp time) {
        mDeliveryStatus = status;
        if (status >= 3 && mTimeDelivered == null) mTimeDelivered = time;
        if (status == 4) mTimeRead = time;
    }

    @NonNull
    public StreamParty toStreamParty() {
        final StreamParty party = new StreamParty(mOriginalTransportUri);
        party.setCurrentTransportUri(mTransportUri);
        party.displayName = getDisplayName();
        party.contactId = getContactId();
        party.contactLabel = getContactLabel();
        return party;
    }

    private void match() {
        if (mMatched) return;
        mMatched = true;
        if (mContactId != null && mDisplayName != null) return;
        final StreamParty party = new StreamParty(mTransportUri);
        party.match(null);
        if (mContactId == null) mContactId = party.contactId;
        if (mDisplayName == null) mDisplayName = party.displayName;
        if (mContactLabel == null) mContactLabel = party.contactLabel;
    }
}
