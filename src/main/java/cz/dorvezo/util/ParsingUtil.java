package cz.dorvezo.util;

import android.net.Uri;
import android.text.TextUtils;

public final class ParsingUtil {

    private ParsingUtil() {
        // no instances
    }

    public static Uri convertToRFC2396(Uri uri) {
        if (uri == null || !uri.isOpaque() || TextUtils.isEmpty(uri.getEncodedSchemeSpecificPart())) return uri;
        final StringBuilder sb = new StringBuilder(uri.getScheme()).append("://").append(uri.getEncodedSchemeSpecificPart());
        final String fragment = uri.getEncodedFragment();
        if (fragment != null) sb.append('#').append(fragment);
        return Uri.parse(sb.toString());
    }
}
