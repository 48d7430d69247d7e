/*
 * Asks for the phone call privilege and passes the outcome to an ElevationStateChanged listener.
 * Success is reported when its lifecycle reaches STARTED; failure comes through onStartFailed with
 * the privileges and the reason.
 */
package cz.dorvezo.libsoftphone.internal.service;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.libsoftphone.internal.process.Privilege;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedContext;

import java.util.EnumSet;

/**
 * Privileged context keeping the process elevated by a phone call foreground service.
 */
public class ElevatedContext extends PrivilegedContext {
    private final ElevationStateChanged mListener;

    public ElevatedContext(ElevationStateChanged listener) {
        mListener = listener;
        // Runs on every move into STARTED, so onSuccess can come again if the context drops back
        // to CREATED and is started anew.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                mListener.onSuccess();
            }
        });
    }

    @Override
    public EnumSet<Privilege> getPrivileges() {
        return EnumSet.of(Privilege.PhoneCall);
    }

    @Override
    protected void onStartFailed(EnumSet<Privilege> privileges, Throwable reason) {
        mListener.onFailure(privileges, reason);
    }
}
