/*
 * Registers the app's account type with Android's account manager so the system can create an
 * account for it. addAccount adds an account named after the app_name string, with no password or
 * extra data, and returns its type and name. Credential confirmation and update report success
 * without checking anything, feature checks report no support, editing properties throws, and
 * token requests return null.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Account authenticator.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Context kept from construction and used by addAccount to get the AccountManager.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        final Bundle result = new Bundle();
        AccountManager accountManager = AccountManager.get(mContext);
        // The name comes only from the app_name resource, so repeated calls for one type try to
        // add the same account; addAccountExplicitly's boolean result is ignored and the bundle is
        // returned either way.
        Account account = new Account(AndroidUtil.getResources().getString(R.string.app_name), accountType);
        accountManager.addAccountExplicitly(account, null, null);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        return result;
    }


    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Reports the credentials as confirmed without checking them or the options.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Reports the features as unsupported whatever the requested list contains.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }
}
