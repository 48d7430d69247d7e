package cz.dorvezo.util;

import android.net.Uri;
import android.text.TextUtils;

public final class ParsingUtil {

    private ParsingUtil() {
        // no instances
    }

    /**
     * Converts an opaque uri ({@code scheme:user@host?query}) into the hierarchical RFC 2396 form
     * ({@code scheme://user@host?query}), so its authority, user info, host, path and query can be read.
     * Hierarchical and relative uris, and opaque ones with nothing after the scheme ({@code tel:}), are returned as
     * they are.
     *
     * @param uri a uri, may be null
     * @return the hierarchical uri, or null when {@code uri} is null
     */
    public static Uri convertToRFC2396(Uri uri) {
        if (uri == null || !uri.isOpaque() || TextUtils.isEmpty(uri.getEncodedSchemeSpecificPart())) return uri;
        final StringBuilder sb = new StringBuilder(uri.getScheme()).append("://").append(uri.getEncodedSchemeSpecificPart());
        final String fragment = uri.getEncodedFragment();
        if (fragment != null) sb.append('#').append(fragment);
        return Uri.parse(sb.toString());
    }
}
