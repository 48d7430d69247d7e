// Stand-in for the libsoftphone engine: the Telecom connection of one engine call.
package cz.dorvezo.libsoftphone.telecom;

import android.telecom.CallAudioState;

/**
 * A call of the engine as Android's Telecom sees it. Audio state changes go to the owning {@link ConnectionService}.
 */
public class Connection extends android.telecom.Connection {
    private final ConnectionService mService;

    public Connection(ConnectionService service, boolean selfManaged) {
        mService = service;
        if (selfManaged) setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        mService.onCallAudioStateChanged(state);
    }

    @Override
    public void onDisconnect() {
        setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.LOCAL));
        destroy();
        mService.removeConnection(this);
    }
}
