package cz.dorvezo.softphone.contact;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The contacts account's authenticator service: the system binds it (action android.accounts.AccountAuthenticator)
 * to reach the {@link Authenticator}.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
