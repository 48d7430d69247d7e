package cz.dorvezo.softphone.contact.auth;

import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * Signs the user in to Office 365 for its contacts: opened by the engine (Office365AppInterface_Android.openUrl)
 * with the authorization page, hands the authorization code back to the engine.
 */
public class Office365AuthActivity extends SourceAuthActivity {
    private static final ContactSource OFFICE365 = ContactSource.from("office365");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            showConfirmationDialog(R.string.office365_auth_confirmation);
        }
    }

    @Override
    protected int getErrorMessage() {
        return R.string.office365_auth_failed;
    }

    @Override
    protected void setAuthorizationCode(String authorizationCode) {
        Instance.Contacts.Office365.authorize(authorizationCode); // the engine trades it for the access token
    }

    @Override
    protected ContactSource getContactSource() {
        return OFFICE365;
    }

    @Override
    protected void cancelAuth() {
        finish();
    }
}
