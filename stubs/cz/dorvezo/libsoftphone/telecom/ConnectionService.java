// Stand-in for the libsoftphone engine: the engine's Telecom ConnectionService.
package cz.dorvezo.libsoftphone.telecom;

import android.telecom.CallAudioState;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.dorvezo.libsoftphone.data.AudioRoute;

/**
 * Telecom's view of the engine's calls: one {@link Connection} a call. It owns the call audio state when call
 * integration is on.
 */
public class ConnectionService extends android.telecom.ConnectionService {
    private static ConnectionService sInstance;

    public interface AudioStateCallback {
        void onCallAudioStateChanged(CallAudioState state);
    }

    private final List<AudioStateCallback> mAudioStateCallbacks = new CopyOnWriteArrayList<>();
    private final List<Connection> mConnections = new ArrayList<>();
    private CallAudioState mCallAudioState;

    public static ConnectionService getInstance() {
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public android.telecom.Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return newConnection(request);
    }

    @Override
    public android.telecom.Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return newConnection(request);
    }

    private Connection newConnection(ConnectionRequest request) {
        final Connection connection = new Connection(this, TelecomUtil.findSelfManagedPhoneAccountHandle()
                .map(h -> h.equals(request.getAccountHandle())).orElse(false));
        connection.setAddress(request.getAddress(), android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        connection.setActive();
        mConnections.add(connection);
        return connection;
    }

    void removeConnection(Connection connection) {
        mConnections.remove(connection);
    }

    public Connection[] getAllConnectionsArray() {
        return mConnections.toArray(new Connection[0]);
    }

    public CallAudioState getCallAudioState() {
        return mCallAudioState;
    }

    void onCallAudioStateChanged(CallAudioState state) {
        mCallAudioState = state;
        for (AudioStateCallback callback : mAudioStateCallbacks) callback.onCallAudioStateChanged(state);
    }

    public AudioRoute getCurrentAudioRoute() {
        if (mCallAudioState == null) return AudioRoute.Receiver;
        switch (mCallAudioState.getRoute()) {
            case CallAudioState.ROUTE_SPEAKER: return AudioRoute.Speaker;
            case CallAudioState.ROUTE_BLUETOOTH: return AudioRoute.BluetoothSCO;
            case CallAudioState.ROUTE_WIRED_HEADSET: return AudioRoute.Headset;
            default: return AudioRoute.Receiver;
        }
    }

    public void setRoute(AudioRoute route) {
        final int telecomRoute = route == AudioRoute.Speaker ? CallAudioState.ROUTE_SPEAKER
                : route == AudioRoute.BluetoothSCO ? CallAudioState.ROUTE_BLUETOOTH
                : route == AudioRoute.Headset ? CallAudioState.ROUTE_WIRED_HEADSET : CallAudioState.ROUTE_EARPIECE;
        for (Connection connection : mConnections) connection.setAudioRoute(telecomRoute);
    }

    public void registerAudioStateCallback(AudioStateCallback callback) {
        if (!mAudioStateCallbacks.contains(callback)) mAudioStateCallbacks.add(callback);
    }

    public void unregisterAudioStateCallback(AudioStateCallback callback) {
        mAudioStateCallbacks.remove(callback);
    }
}
