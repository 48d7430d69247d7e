package cz.dorvezo.util;

import android.net.Uri;

public final class ParsingUtil {

    private ParsingUtil() {
        // no instances
    }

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
