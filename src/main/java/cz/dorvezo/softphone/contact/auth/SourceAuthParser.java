package cz.dorvezo.softphone.contact.auth;

import android.net.Uri;

/**
 * What an authorization page address tells: where the source redirects to when done, and the authorization code
 * the redirect carries.
 */
public interface SourceAuthParser {
    Uri getUri();

    boolean hasRedirectUri();

    Uri getRedirectUri();

    boolean hasAuthorizationCode();

    String getAuthorizationCode();
}
