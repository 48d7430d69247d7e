package cz.dorvezo.libsoftphone.internal.service;

import cz.dorvezo.libsoftphone.internal.process.Privilege;

import java.util.EnumSet;

/**
 * Listener of an {@link ElevatedContext} reporting whether the process got elevated.
 */
public interface ElevationStateChanged {

    void onSuccess();

    void onFailure(EnumSet<Privilege> privileges, Throwable reason);
}
