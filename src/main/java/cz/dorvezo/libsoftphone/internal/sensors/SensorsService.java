/*
 * SDK service publishing the proximity sensor state as LiveData, either Covered or NotCovered.
 */
package cz.dorvezo.libsoftphone.internal.sensors;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * SDK service exposing the device sensors.
 */
public interface SensorsService extends SDKServices.Service {

    enum ProximityState {
        Covered,
        NotCovered
    }

    LiveData<ProximityState> getProximityState();
}
