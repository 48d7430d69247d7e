package cz.dorvezo.libsoftphone.internal.service;

import cz.dorvezo.libsoftphone.internal.process.Privilege;

import java.util.EnumSet;

/**
 * Listener of an {@link ElevatedContext} reporting whether the process got elevated.
 */
public interface ElevationStateChanged {

    /**
     * All the privileges were granted, the process runs a foreground service.
     */
    void onSuccess();

    /**
     * @param privileges the privileges that could not be granted
     * @param reason the failure, null when unknown
     */
    void onFailure(EnumSet<Privilege> privileges, Throwable reason);
}
