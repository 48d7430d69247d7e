package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ParsingUtil;

/**
 * This entity represents the value of a <code>tel</code> parameter
 * passed to the cloud-configurator. Grammar is:<pre>tel:[number[@domain]]</pre>.
 */
public final class TelecomNumber implements Parcelable {

    public static final Creator<TelecomNumber> CREATOR = new Creator<TelecomNumber>() {

        @Override
        public TelecomNumber createFromParcel (Parcel source) {
            return new TelecomNumber(source);
        }

        @Override
        public TelecomNumber[] newArray (int size) {
            return new TelecomNumber[size];
        }
    };

    private final String mNumber;
    private final String mDomain;
    private final Uri mContactUri;

    public TelecomNumber (String number, String domain, Uri contactUri) {
        mNumber = number;
        mDomain = domain;
        mContactUri = contactUri;
    }

    private TelecomNumber (Parcel in) {
        mNumber = in.readString();
        mDomain = in.readString();
        mContactUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents () {
        return 0; // Does not contain file-descriptors.
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(mNumber);
        dest.writeString(mDomain);
        dest.writeParcelable(mContactUri, flags);
    }

    /**
     * Converts a <code>tel:[number[@domain]]</code>
     * string into a {@link TelecomNumber}.
     *
     * @param uri A uri string.
     * @return {@link TelecomNumber}.
     */
    public static TelecomNumber parse(String uri) {
        return parse(Uri.parse(uri));
    }

    /**
     * Converts a <code>tel:[number[@domain]]</code>
     * {@link Uri} into a {@link TelecomNumber}.
     *
     * @param uri A uri.
     * @return {@link TelecomNumber}.
     */
    public static TelecomNumber parse(Uri uri) {

        // Converts a URI to the RFC2396 form so we always operate with the same rules.
        uri = ParsingUtil.convertToRFC2396(uri);

        // tel:?@contacts/data/786
        if (uri.getAuthority() == null) {
            return null;
        }

        Uri contactUri;
        if (AndroidUtil.getResources().getString(R.string.softphone_contact_authority)
                .equals(uri.getAuthority())) {
            contactUri = uri;
        } else {
            contactUri = null;
        }

        String number = uri.getUserInfo();
        String domain = uri.getHost();
        if (number == null) {
            return new TelecomNumber(uri.getAuthority(), null, contactUri);
        }
        return new TelecomNumber(number, domain, contactUri);
    }

    @Override
    public String toString () {
        if (!hasNumber()) {
            return "";
        }
        return hasDomain() ? mNumber + '@' + mDomain : mNumber;
    }

    public String getNumber () {
        return mNumber;
    }

    public String getDomain () {
        return mDomain;
    }

    public boolean isFromContacts() {
        return mContactUri != null;
    }

    public Uri getContactUri() {
        return mContactUri;
    }

    public boolean hasNumber () {
        return true;
    }

    public boolean hasDomain () {
        return mDomain != null;
    }

}
