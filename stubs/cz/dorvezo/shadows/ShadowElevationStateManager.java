// Stand-in for the libsoftphone engine's side of ElevationStateManager (its native stateChanged and heartbeat).
package cz.dorvezo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;

/**
 * The engine keeps its accounts registered while the process is elevated (runs its foreground service): when the
 * process becomes elevated and at every heartbeat it brings the registrations up to date.
 */
@Implements(ElevationStateManager.class)
public class ShadowElevationStateManager {
    public ShadowElevationStateManager() {
    }

    @Implementation
    protected void stateChanged(int state) {
        if (state == ElevationStateManager.State.Running.ordinal() && Instance.preferences != null) {
            Instance.Registration.updateAll();
        }
    }

    @Implementation
    protected void heartbeat() {
        if (Instance.preferences != null) Instance.Registration.updateAll();
    }
}
