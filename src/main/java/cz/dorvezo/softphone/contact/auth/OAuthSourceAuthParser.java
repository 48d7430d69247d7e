/*
 * Wraps one parsed URL and answers from its query parameters: the redirect address of an
 * authorization request, and the code carried by the redirect back. Instances are created only
 * through parse.
 */
package cz.dorvezo.softphone.contact.auth;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads OAuth 2.0 authorization addresses: the "redirect_uri" of the request, the "code" of the redirect.
 */
public class OAuthSourceAuthParser implements SourceAuthParser {
    private final Uri mUri;

    private OAuthSourceAuthParser(Uri uri) {
        mUri = uri;
    }

    public static SourceAuthParser parse(String url) {
        return new OAuthSourceAuthParser(Uri.parse(url));
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean hasRedirectUri() {
        final String redirect = parameter("redirect_uri");
        // A redirect counts only when it is non-empty and absolute, so "/done" without a scheme
        // gives false, while getRedirectUri still returns it parsed.
        return !TextUtils.isEmpty(redirect) && Uri.parse(redirect).getScheme() != null;
    }

    @Override
    public Uri getRedirectUri() {
        final String redirect = parameter("redirect_uri");
        return redirect == null ? null : Uri.parse(redirect);
    }

    @Override
    public boolean hasAuthorizationCode() {
        return !TextUtils.isEmpty(getAuthorizationCode());
    }

    @Override
    public String getAuthorizationCode() {
        return parameter("code");
    }

    private String parameter(String name) {
        // Opaque URIs such as "mailto:x" have no query to read and getQueryParameter throws on
        // them, so they yield null instead.
        return mUri.isHierarchical() ? mUri.getQueryParameter(name) : null;
    }
}
