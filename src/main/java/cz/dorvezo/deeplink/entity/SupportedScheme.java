/*
 * Pairs a deep link use case with a uri scheme value and decides which configured scheme an
 * incoming uri belongs to. tryDetectSupportedScheme tests each non-command scheme through fits,
 * which parses the uri as a phone number, a cloud account or a web link depending on the scheme's
 * type, and counts the hits. Command schemes are not tested and only serve as a fallback.
 * Instances are immutable and are equal when both type and value match.
 */
package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.util.ParsingUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A deep link scheme the application handles, as declared in {@code res/xml/supported_schemes.xml}
 * by {@code <scheme type="..." value="..."/>}: the uri scheme ({@code value}) and its use case ({@code type}).
 */
public final class SupportedScheme {

    public enum Type {
        /** Phone number to dial, {@code scheme:number[@domain]}, see {@link TelecomNumber}. */
        Call,
        /** Cloud account to sign in, {@code scheme:[username[:password]@]cloudId[;portalType]}, see {@link CloudAccount}. */
        Provisioning,
        /** Link to provisioning on the web, {@code scheme://host/path}. */
        ProvLink,
        /** Command for the application. */
        Command;

        @NonNull
        public static Type parse(String name) {
            if (name != null) {
                final String trimmed = name.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(trimmed)) return type;
                }
            }
            throw new IllegalArgumentException("Unknown scheme type " + name);
        }
    }

    /**
     * Needs at least one digit and allows only dial characters around it, so "+1 (555) 010"
     * matches while "***" or an empty string does not.
     */
    private static final Pattern DIALABLE = Pattern.compile("[0-9+*#()\\-.,;pPwW ]*[0-9][0-9+*#()\\-.,;pPwW ]*");

    private final Type mType;
    private final String mValue;

    public SupportedScheme(@NonNull Type type, @NonNull String value) {
        mType = Objects.requireNonNull(type, "type is null");
        mValue = Objects.requireNonNull(value, "value is null");
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public String getValue() {
        return mValue;
    }

    @Nullable
    public static SupportedScheme tryDetectSupportedScheme(Collection<SupportedScheme> schemes, Uri uri) {
        if (schemes == null || uri == null) return null;
        SupportedScheme found = null;
        SupportedScheme command = null;
        int count = 0;
        int commands = 0;
        for (SupportedScheme scheme : schemes) {
            if (scheme.mType == Type.Command) {
                command = scheme;
                commands++;
            } else if (fits(scheme.mType, uri)) {
                found = scheme;
                count++;
            }
        }
        if (count == 1) return found;
        if (count == 0 && commands == 1) return command;
        return null;
    }

    private static boolean fits(Type type, Uri uri) {
        try {
            // Any runtime exception thrown while parsing, here or in the type-specific parsers
            // below, counts as not fitting.
            final Uri rfcUri = ParsingUtil.convertToRFC2396(uri);
            switch (type) {
                case Call:
                    final TelecomNumber number = TelecomNumber.parse(uri);
                    // Numbers from contacts always fit; other numbers fit only when the uri has no
                    // path segments and the number holds only dialable characters.
                    return number != null && (number.isFromContacts()
                            || (rfcUri.getPathSegments().isEmpty() && number.hasNumber() && DIALABLE.matcher(number.getNumber()).matches()));
                case Provisioning:
                    return CloudAccount.parse(uri) != null;
                case ProvLink:
                    // A web link needs a host and at least one path segment, so a bare host does
                    // not fit.
                    return !TextUtils.isEmpty(rfcUri.getHost()) && !rfcUri.getPathSegments().isEmpty();
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SupportedScheme)) return false;
        final SupportedScheme that = (SupportedScheme) o;
        return mType == that.mType && mValue.equals(that.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mValue);
    }
}
