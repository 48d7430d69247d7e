// Stand-in for the libsoftphone engine's side of Office365AuthActivity (handing it the authorization code).
package cz.dorvezo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import cz.dorvezo.libsoftphone.Instance;

/** The authorization code of the Office 365 sign-in page goes to the engine, which trades it for an access token. */
@Implements(className = "cz.dorvezo.softphone.contact.auth.Office365AuthActivity")
public class ShadowOffice365AuthActivity extends ShadowActivity {
    @Implementation
    protected static void onAuthorizationCode(String authorizationCode) {
        Instance.Contacts.Office365.authorize(authorizationCode);
    }
}
