package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.util.ParsingUtil;

import java.util.Objects;

/**
 * This entity represents the value of a <code>csc</code> parameter
 * passed to the cloud-configurator. Grammar is:<pre>csc:[[username[:password]@]cloudId[;portalType]]</pre>.
 */
@SuppressWarnings("HungarianNotation")
public final class CloudAccount implements Parcelable {

    public static final Creator<CloudAccount> CREATOR = new Creator<CloudAccount>() {

        @Override
        public CloudAccount createFromParcel (Parcel source) {
            return new CloudAccount(source);
        }

        @Override
        public CloudAccount[] newArray (int size) {
            return new CloudAccount[size];
        }
    };

    private final String mCloudId;
    private final String mUsername;
    private final String mPassword;
    private final String mPortalType;

    /**
     * Creates an instance containing only a cloudId.
     *
     * @param cloudId A cloudId.
     */
    public CloudAccount(String cloudId) {
        this(cloudId, null);
    }

    /**
     * Creates an instance containing a cloudId and a username.
     *
     * @param cloudId A cloudId.
     * @param username A username.
     */
    public CloudAccount(String cloudId, String username) {
        this(cloudId, username, null);
    }

    /**
     * Creates an instance containing cloudId, username and an optional password.
     *
     * @param cloudId A cloudId.
     * @param username A username.
     * @param password An optional password or <code>null</code>.
     */
    public CloudAccount(String cloudId, String username, String password) {
        this(cloudId, username, password, null);
    }

    /**
     * Creates an instance containing cloudId, username, an optional password and a portal type.
     *
     * @param cloudId A cloudId.
     * @param username A username.
     * @param password An optional password or <code>null</code>.
     * @param portalType A portal type.
     */
    public CloudAccount(String cloudId, String username, String password, String portalType) {
        if (password != null && username == null) {
            throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(cloudId)) {
            throw new IllegalArgumentException();
        }
        if (!cloudId.matches("^[a-zA-Z0-9.\\-_]+\\*?$")) {
            throw new IllegalArgumentException();
        }
        mCloudId = cloudId;
        mUsername = username;
        mPassword = password;
        mPortalType = portalType;
    }

    private CloudAccount (Parcel input) {
        mCloudId = input.readString();
        mUsername = input.readString();
        mPassword = input.readString();
        mPortalType = input.readString();
    }

    @Override
    public int describeContents () {
        return 0; // Does not contain file-descriptors.
    }

    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(mCloudId);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mPortalType);
    }

    /**
     * Converts a raw string to a cloud-account instance.
     *
     * @param raw A raw string.
     * @return A cloud-account instance.
     */
    public static CloudAccount parseRaw(String raw) {
        return parse(Uri.parse("csc:" + raw));
    }

    /**
     * Converts a <code>csc:[username[:password]@]cloudId[;portalType]</code>
     * string into a {@link CloudAccount}.
     *
     * @param uri A uri string.
     * @return {@link CloudAccount}.
     */
    public static CloudAccount parse(String uri) {
        return parse(Uri.parse(uri));
    }

    /**
     * Converts a <code>csc:[username[:password]@]cloudId[;portalType]</code>
     * {@link Uri} into a {@link CloudAccount}.
     *
     * @param uri A uri.
     * @return {@link CloudAccount}, or <code>null</code> when it cannot be parsed.
     */
    public static CloudAccount parse(Uri uri) {
        try {
            // Converts a URI to the RFC2396 form so we always operate with the same rules.
            Uri rfcUri = ParsingUtil.convertToRFC2396(uri);
            StringBuilder sb = new StringBuilder();
            sb.append(rfcUri.getEncodedSchemeSpecificPart());
            // Removes a leading double slash.
            if (sb.indexOf("//") == 0) {
                sb.delete(0, 2);
            }
            // Appends a fragment if any.
            if (rfcUri.getFragment() != null) {
                sb.append('#');
                sb.append(rfcUri.getEncodedFragment());
            }
            sb.reverse(); // reverses all characters.
            int i, length;
            char c;
            StringBuilder ScloudId = new StringBuilder();
            StringBuilder Susername = new StringBuilder();
            StringBuilder Spassword = new StringBuilder();
            int stage = 0;
            for (i = 0, length = sb.length(); i < length; ++i) {

                // Gets the next character.
                c = sb.charAt(i);

                switch (stage) {
                    case 0: // Gathering cloudId characters.
                        if (c == '@') {
                            stage = 1;
                            break;
                        }
                        ScloudId.append(c);
                        break;
                    case 1: // Gathering username and password characters.
                        // Everything gathered so far before a ':' belongs to the password.
                        if (c == ':') {
                            Spassword.append(Susername);
                            Susername.setLength(0);
                        }
                        Susername.append(c);
                        break;
                }
            }
            if (Spassword.length() != 0) {
                Susername.delete(0, 1); // we remove the first character ":" from the username
            }
            Susername.reverse();
            Spassword.reverse();
            ScloudId.reverse();
            String[] split = ScloudId.toString().split(";", 2);
            String portalType;
            if (split.length == 1) {
                portalType = null;
            } else {
                portalType = split[1];
            }
            String cloudId = split[0];
            if (Spassword.length() == 0) {
                if (Susername.length() == 0) {
                    return new CloudAccount(cloudId, null, null, portalType);
                }
                return new CloudAccount(cloudId, Uri.decode(Susername.toString()), null, portalType);
            }
            return new CloudAccount(cloudId, Uri.decode(Susername.toString()),
                    Uri.decode(Spassword.toString()), portalType);

        } catch (Throwable t) {
            // We ignore everything here.
        }
        return null;
    }

    @Override
    public String toString () {
        if (!hasUsername()) {
            return getFullCloudId();
        }
        if (!hasPassword()) {
            return getUsername() + '@' + getFullCloudId();
        }
        return getUsername() + ':' + getPassword() + '@' + getFullCloudId();
    }

    /**
     * Converts this instance to a encoded (raw) string.
     *
     * @return An encoded (raw) string.
     */
    public String toEncodedString() {
        if (!hasUsername()) {
            return getFullCloudId();
        }
        if (!hasPassword()) {
            return Uri.encode(getUsername()) + '@' + getFullCloudId();
        }
        return Uri.encode(getUsername()) + ':' + Uri.encode(getPassword()) + '@' + getFullCloudId();
    }

    /**
     * Converts this instance to a safe string, where a password will be masked. It is important
     * to use this method to displaying a {@link CloudAccount}.
     *
     * @return A safe string.
     */
    public String toSafeString() {
        if (!hasUsername()) {
            return getFullCloudId();
        }
        if (!hasPassword()) {
            return getUsername() + '@' + getFullCloudId();
        }
        return new StringBuilder()
                .append(getUsername())
                .append(":*****@")
                .append(getFullCloudId())
                .toString();
    }

    @Override
    public boolean equals (Object object) {
        if (!(object instanceof CloudAccount)) {
            return false;
        }
        CloudAccount that = (CloudAccount) object;
        return (Objects.equals(this.mCloudId, that.mCloudId))
                && (Objects.equals(this.mUsername, that.mUsername))
                && (Objects.equals(this.mPassword, that.mPassword))
                && (Objects.equals(this.mPortalType, that.mPortalType));
    }

    /**
     * Converts this instance to an URI representation.
     *
     * @return URI.
     */
    public Uri toUri() {
        return Uri.parse("://" + toEncodedString());
    }

    /**
     * Converts this instance to an URI representation.
     *
     * @param scheme URI scheme.
     * @return URI.
     */
    public Uri toUri(String scheme) {
        return Uri.parse(new StringBuilder()
                .append(scheme)
                .append("://")
                .append(toEncodedString()).toString());
    }

    /**
     * Gets the authority of this instance. Helpful for {@link Uri}.
     *
     * @return The authority.
     */
    public String getAuthority() {
        if (!hasAuthority()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (hasUsername()) {
            sb.append(getUsername());
        }
        if (hasUsername() && hasCloudId()) {
            sb.append('@');
        }
        if (hasCloudId()) {
            sb.append(getFullCloudId());
        }
        return sb.toString();
    }

    /**
     * Gets the full cloudId with portal type.
     *
     * @return A cloudId.
     */
    public String getFullCloudId() {
        if (hasPortalType()) {
            return new StringBuilder(mCloudId.length() + 1 + mPortalType.length())
                    .append(mCloudId).append(';').append(mPortalType).toString();
        }
        return mCloudId;
    }

    /**
     * Gets the cloudId.
     *
     * @return A cloudId.
     */
    public String getCloudId () {
        return mCloudId;
    }

    /**
     * Gets the full cloudId with portal type. If the provided prefix is not <code>null</code>
     * and non-empty, it substitutes the cloudId; a trailing star (asterisk) character of
     * the cloudId is kept.
     *
     * @param prefix The value that should be used for substitution.
     *
     * @return The full cloudId with portal type.
     */
    public String getFullCloudId (String prefix) {
        if (hasPortalType()) {
            String cloudId = getCloudId(prefix);
            return new StringBuilder(cloudId.length() + 1 + mPortalType.length())
                    .append(cloudId).append(';').append(mPortalType).toString();
        }
        return getCloudId(prefix);
    }

    /**
     * Gets the cloudId. If the provided prefix is not <code>null</code> and non-empty,
     * it substitutes the cloudId; a trailing star (asterisk) character of the cloudId
     * is kept.
     *
     * @param prefix The value that should be used for substitution.
     *
     * @return The cloudId.
     */
    public String getCloudId (String prefix) {
        String cloudId = getCloudId();
        if (TextUtils.isEmpty(prefix)) {
            return cloudId;
        }
        return cloudId.endsWith("*") ? prefix + "*" : prefix;
    }

    /**
     * Gets the username.
     *
     * @return An username.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Gets the password.
     *
     * @return A password.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Gets the portal type.
     *
     * @return A portal type.
     */
    public String getPortalType() {
        return mPortalType;
    }

    /**
     * Gets whether this instance has an authority string.
     *
     * @return {@code true} if it has an authority string; {@code false} otherwise.
     */
    public boolean hasAuthority() {
        return hasUsername() || hasCloudId();
    }

    /**
     * Gets whether this instance has a full cloudId.
     *
     * @return {@code true}, when this instance has a full cloudId.
     */
    public boolean hasFullCloudId() {
        return hasCloudId();
    }

    /**
     * Gets whether this instance has a cloudId.
     *
     * @return {@code true}, when this instance has a cloudId.
     */
    public boolean hasCloudId() {
        return true;
    }

    /**
     * Gets whether this instance has a username.
     *
     * @return {@code true}, when this instance has a username.
     */
    public boolean hasUsername() {
        return mUsername != null;
    }

    /**
     * Gets whether this instance has a password.
     *
     * @return {@code true}, when this instance has a password.
     */
    public boolean hasPassword() {
        return mPassword != null;
    }

    /**
     * Gets whether this instance has a portal type.
     *
     * @return {@code true}, when this instance has a portal type.
     */
    public boolean hasPortalType() {
        return mPortalType != null;
    }
}
