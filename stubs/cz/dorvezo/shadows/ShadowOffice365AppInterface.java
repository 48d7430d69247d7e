// Stand-in for the libsoftphone engine's side of Office365AppInterface_Android (the re-authorisation request).
package cz.dorvezo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.Instance;

/** Asked to re-authorise, the engine has the app open the Office 365 sign-in page again. */
@Implements(className = "cz.dorvezo.softphone.contact.Office365AppInterface_Android")
public class ShadowOffice365AppInterface {
    @Implementation
    protected void requestRauthorizeAccessToken() {
        Instance.Contacts.Office365.signIn(false);
    }
}
