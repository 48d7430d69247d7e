/*
 * Contract for call audio over a Bluetooth headset. getInstance supplies the BluetoothSCO
 * implementation. isBluetoothHeadsetAvailable checks the adapter without needing an instance. A
 * registered BluetoothEventReceiver is told when the headset connects or disconnects and when the
 * audio route starts or stops.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Call audio over a Bluetooth headset: the headset connection and the audio route to it.
 */
interface BluetoothAPI
{
    /**
     * Always builds a new BluetoothSCO; the declared BluetoothUnavailableException can come only
     * from its constructor.
     */
    static BluetoothAPI getInstance(BluetoothSCO.Listener listener) throws BluetoothUnavailableException
    {
        return new BluetoothSCO(listener);
    }

    static boolean isBluetoothHeadsetAvailable()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
        {
            return false;
        }
        // On Android 12+ the profile state query needs BLUETOOTH_CONNECT. Without that permission
        // the check answers false instead of making the query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !AndroidUtil.checkPermission(Manifest.permission.BLUETOOTH_CONNECT))
        {
            return false;
        }
        // True only when the headset profile is connected, not merely when the adapter is on.
        return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    void registerReceiver(BluetoothEventReceiver receiver);

    boolean isBluetoothRouteStarted();

    boolean hasOnlyBluetoothWatch();

    void interruptBluetoothRoute();

    void restoreBluetoothRoute();

    boolean isBluetoothRouteInterrupted();

    void tearDown();

    void startBluetoothRoute();

    void stopBluetoothRoute();

    abstract class BluetoothEventReceiver
    {
        public abstract void onBluetoothHeadsetConnected();

        public abstract void onBluetoothHeadsetDisconnected();

        abstract void onAudioRouteStarted();

        abstract void onAudioRouteStopped();
    }

    class BluetoothUnavailableException extends Exception
    {
        public BluetoothUnavailableException()
        {
            super("Bluetooth is not available on this device");
        }
    }
}
