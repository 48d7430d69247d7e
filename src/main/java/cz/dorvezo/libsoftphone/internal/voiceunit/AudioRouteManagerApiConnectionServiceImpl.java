/*
 * Routes call audio through the Telecom ConnectionService singleton: it reads and sets the current
 * route through the service and turns the service's CallAudioState callbacks into route-changed
 * and available-routes-changed notifications. registerListeners subscribes this object to the
 * service and, 50 ms later, replays the service's current state. unregisterListeners removes that
 * subscription. The last CallAudioState received is kept so each new one can be compared with it.
 * Methods that use the service first check that an instance exists.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.telecom.CallAudioState;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

import java.util.Collection;

public class AudioRouteManagerApiConnectionServiceImpl extends AudioRouteManagerWithDeviceCallback implements ConnectionService.AudioStateCallback
{
    private static final Log LOG = new Log(AudioRouteManagerApiConnectionServiceImpl.class);
    /**
     * Last state passed to onCallAudioStateChanged. It stays null until the first callback, which
     * is why that callback notifies both the route and the available routes.
     */
    private CallAudioState mCallAudioState = null;

    public AudioRouteManagerApiConnectionServiceImpl(AudioManager manager, AudioRouteManagerApiBase.ApiListener listener)
    {
        super(manager, listener);
    }

    @Override
    public AudioRoute getRoute()
    {
        // With no service instance, Receiver is returned as a default instead of the real route.
        if (!ConnectionService.hasInstance())
        {
            log().info("Could not check real audio route, ConnectionService not available");
            return AudioRoute.Receiver;
        }

        return ConnectionService.getInstance().getCurrentAudioRoute();
    }

    @Override
    public void setRoute(AudioRoute route, boolean calledForced)
    {
        if (!ConnectionService.hasInstance())
        {
            log().info("Could not set audio route, ConnectionService not available");
            return;
        }

        // A non-forced request is dropped whenever Telecom lists Bluetooth among the supported
        // routes, so Telecom's own route choice stands. A forced request always reaches the
        // service.
        if (!calledForced)
        {
            CallAudioState callAudioState = ConnectionService.getInstance().getCallAudioState();
            if (callAudioState != null && (callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) == CallAudioState.ROUTE_BLUETOOTH)
            {
                log().warning("Will not set auto-selected route, relying on Telecom subsystem.");
                return;
            }
        }

        log().info("Setting audio route %s", route.name());
        ConnectionService.getInstance().setRoute(route);
    }


    private boolean isBluetoothWatch(BluetoothDevice device)
    {
        // Without BLUETOOTH_CONNECT the device class is not read, so the device counts as not
        // being a watch.
        if (!AndroidUtil.checkPermission(Manifest.permission.BLUETOOTH_CONNECT))
        {
            log().info("Unable to determine device type of " + device.getAddress());
            return false;
        }

        return device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH;
    }

    private static Collection<BluetoothDevice> getBluetoothDevices()
    {
        ConnectionService connectionService = ConnectionService.getInstance();
        // A null result means the devices are unknown, which callers treat differently from an
        // empty collection.
        if (connectionService == null) return null;
        final CallAudioState audioState = connectionService.getCallAudioState();
        if (audioState == null) return null;
        return audioState.getSupportedBluetoothDevices();
    }

    @Override
    public boolean hasOnlyBluetoothWatch()
    {
        final Collection<BluetoothDevice> bt_devices = getBluetoothDevices();
        if (bt_devices == null)
        {
            log().info("Could not check Bluetooth watch state");
            return false;
        }

        // The emptiness check is needed because allMatch is true on an empty stream. For example,
        // a single watch gives true, while a watch plus a headset gives false.
        return !bt_devices.isEmpty() && bt_devices.stream().allMatch(this::isBluetoothWatch);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState callAudioState)
    {
        if (mCallAudioState == null) // first call
        {
            notifyAvailableRoutesChanged();
            notifyAudioRouteChanged();
        } else
        {
            // Route and route mask are compared separately, so a change in only one of them fires
            // only the matching notification.
            if (callAudioState.getRoute() != mCallAudioState.getRoute())
            {
                notifyAudioRouteChanged();
            }
            if (callAudioState.getSupportedRouteMask() != mCallAudioState.getSupportedRouteMask())
            {
                notifyAvailableRoutesChanged();
            }
        }

        // Stored after the comparison so the next callback is compared against this state.
        mCallAudioState = callAudioState;
    }

    @Override
    public void unregisterListeners()
    {
        super.unregisterListeners();
        if (ConnectionService.hasInstance())
            ConnectionService.getInstance().unregisterAudioStateCallback(this);
    }

    @Override
    public void registerListeners()
    {
        super.registerListeners();
        final ConnectionService connectionService = ConnectionService.getInstance();
        if (connectionService == null)
        {
            LOG.error("ConnectionService is null, cannot register audio state callback!");
            return;
        }
        connectionService.registerAudioStateCallback(this);

        // Replays the service's existing state after registering, so listeners are notified even
        // if no state change arrives afterwards.
        AndroidUtil.handler.postDelayed(() -> {
            if (ConnectionService.hasInstance() && ConnectionService.getInstance().getCallAudioState() != null)
            {
                onCallAudioStateChanged(ConnectionService.getInstance().getCallAudioState());
            }
        }, 50);
    }

    @Override
    protected Log log()
    {
        return LOG;
    }
}
