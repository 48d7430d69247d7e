package cz.dorvezo.util;

import android.net.Uri;

public final class ParsingUtil {

    private ParsingUtil() {
        // no instances
    }

    /**
     * Converts an opaque uri ({@code scheme:user@host?query}) into the hierarchical RFC 2396 form
     * ({@code scheme://user@host?query}), so its authority, user info, host, path and query can be read.
     * Hierarchical and relative uris are returned as they are.
     *
     * @param uri a uri, may be null
     * @return the hierarchical uri, or null when {@code uri} is null
     */
    public static Uri convertToRFC2396(Uri uri) {
        if (uri == null || !uri.isOpaque()) return uri;
        final StringBuilder sb = new StringBuilder(uri.getScheme()).append("://");
        final String schemeSpecificPart = uri.getEncodedSchemeSpecificPart();
        if (schemeSpecificPart != null) sb.append(schemeSpecificPart);
        final String fragment = uri.getEncodedFragment();
        if (fragment != null) sb.append('#').append(fragment);
        return Uri.parse(sb.toString());
    }
}
