/*
 * Handles call audio routing on older platforms using only the speakerphone flag and a Bluetooth
 * SCO route opened through BluetoothAPI. Bluetooth support is created lazily by registerListeners
 * or by the first Bluetooth switch, and it is released by unregisterListeners. Headset events from
 * the Bluetooth receiver are forwarded to the base class listener as available-route or
 * current-route changes. setRoute turns the speaker and Bluetooth on or off and then posts a
 * route-change notification. getRoute works out the current route from those same flags.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.HashSet;

public class AudioRouteManagerApi21Impl extends AudioRouteManagerApiBase implements BluetoothSCO.Listener
{
    private static final Log LOG = new Log(AudioRouteManagerApi21Impl.class);
    /**
     * Null until initBT succeeds, and null again after deInitBt or when Bluetooth is unavailable.
     * Every use checks for null.
     */
    private BluetoothAPI mBluetooth;

    /**
     * The receiver and the speaker are always listed. Bluetooth SCO is listed only while a headset
     * is reported as available, and a wired Headset is never added by this enumerator.
     */
    private final AudioRouteEnumerator mAudioRouteEnumerator = (manager) -> {
        HashSet<AudioRoute> routes = new HashSet<>();
        routes.add(getReceiverRoute());
        routes.add(AudioRoute.Speaker);
        if (canUseBluetoothSCO())
        {
            routes.add(AudioRoute.BluetoothSCO);
        }
        return routes;
    };

    public AudioRouteManagerApi21Impl(AudioManager manager, ApiListener listener)
    {
        super(manager, listener);

    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator()
    {
        return mAudioRouteEnumerator;
    }

    private AudioRoute getReceiverRoute()
    {
        return AudioRoute.Receiver;
    }

    private BluetoothAPI getInitializedBt()
    {
        try
        {
            // Passes this object as the BluetoothSCO.Listener, so connection changes also arrive
            // through onBluetoothConnectionChanged.
            BluetoothAPI bluetooth = BluetoothAPI.getInstance(this);

            // Headset connect and disconnect events change the set of available routes, while SCO
            // audio start and stop events change the current route, so they go to different
            // listener methods.
            bluetooth.registerReceiver(new BluetoothAPI.BluetoothEventReceiver()
            {
                @Override
                public void onBluetoothHeadsetConnected()
                {
                    log().info("onBluetoothHeadsetConnected - triggering onAvailableRoutesChanged.");
                    notifyAvailableRoutesChanged();
                }

                @Override
                public void onBluetoothHeadsetDisconnected()
                {
                    log().info("onBluetoothHeadsetDisconnected - triggering onAvailableRoutesChanged.");
                    notifyAvailableRoutesChanged();
                }

                @Override
                void onAudioRouteStarted()
                {
                    log().info("onAudioRouteStarted - triggering onRouteChanged.");
                    notifyAudioRouteChanged();
                }

                @Override
                void onAudioRouteStopped()
                {
                    log().info("onAudioRouteStopped - triggering onRouteChanged.");
                    notifyAudioRouteChanged();
                }
            });

            return bluetooth;
        }
        catch (BluetoothAPI.BluetoothUnavailableException e)
        {
            log().warning("getInitializedBt: Failed to initialize bluetooth API, bluetooth is unavailable...");
        }
        // Returning null keeps mBluetooth null, so callers fall back to speaker and receiver
        // routing only.
        return null;
    }

    private void initBT()
    {
        if (mBluetooth != null)
        {
            return;
        }
        mBluetooth = getInitializedBt();
    }

    protected void trySetBluetooth(boolean enabled)
    {
        initBT();

        if (mBluetooth == null)
        {
            return;
        }
        if (enabled)
        {
            // Starting the SCO route is skipped when no headset is connected or the route was
            // interrupted; the caller still posts a route-change notification, so listeners can
            // read back the unchanged route.
            if (!BluetoothAPI.isBluetoothHeadsetAvailable()
                    || mBluetooth.isBluetoothRouteInterrupted())
            {
                log().warning("Trying to set Bluetooth on, but headset was not connected or route interrupted");
                return;
            }
            log().info("Setting bluetooth route ON");
            mBluetooth.startBluetoothRoute();
        }
        else
        {
            log().info("Setting bluetooth route OFF");
            mBluetooth.stopBluetoothRoute();
        }
    }

    protected void deInitBt()
    {
        if (mBluetooth != null)
        {
            mBluetooth.tearDown();
        }
        // Cleared so that the next registerListeners or Bluetooth switch creates a new
        // BluetoothAPI and registers a new receiver.
        mBluetooth = null;
    }

    protected boolean canUseBluetoothSCO()
    {
        return BluetoothAPI.isBluetoothHeadsetAvailable();
    }

    /**
     * Checks in this priority: an active SCO route, then the speakerphone, then a wired headset in
     * the enumerated set, then the receiver. With this class's own enumerator the Headset check
     * never matches, so the result falls to Receiver.
     */
    @Override
    public AudioRoute getRoute()
    {
        if (mBluetooth != null && mBluetooth.isBluetoothRouteStarted())
        {
            return AudioRoute.BluetoothSCO;
        }
        if (getAudioManager().isSpeakerphoneOn())
        {
            return AudioRoute.Speaker;
        }
        if (getRouteSetFromEnumerator().stream().anyMatch(route -> route == AudioRoute.Headset))
        {
            return AudioRoute.Headset;
        }
        return AudioRoute.Receiver;
    }

    @Override
    public void setRoute(AudioRoute route, boolean ignored)
    {
        // Returns early without any notification when the route is already current.
        if (getRoute() == route)
        {
            return;
        }

        switch (route)
        {
            // Unselected, Receiver and Headset are all handled the same way: Bluetooth and speaker
            // are turned off, and the system then decides between earpiece and wired headset.
            case Unselected:
            case Receiver:
            case Headset:
                trySetBluetooth(false);
                setSpeakerphone(false);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
            case Speaker:
                trySetBluetooth(false);
                setSpeakerphone(true);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
            // A2DP is handled like SCO. The speaker is turned off before the SCO route starts, so
            // the speakerphone flag does not take the audio over the Bluetooth link.
            case BluetoothSCO:
            case BluetoothA2DP:
                setSpeakerphone(false);
                trySetBluetooth(true);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
            default:
                // nop
                break;
        }
    }

    @Override
    public boolean hasOnlyBluetoothWatch()
    {
        return mBluetooth != null && mBluetooth.hasOnlyBluetoothWatch();
    }

    @Override
    public void tearDown()
    {
        // nop
    }

    @Override
    public void unregisterListeners()
    {
        deInitBt();
    }

    @Override
    public void registerListeners()
    {
        initBT();
    }

    @Override
    protected Log log()
    {
        return LOG;
    }

    private void setSpeakerphone(boolean enabled)
    {
        log().info("Setting speakerphone " + (enabled ? "ON" : "OFF"));
        getAudioManager().setSpeakerphoneOn(enabled);
        // The flag is read back because the system may refuse the change; a mismatch is only
        // logged and not reported to the caller.
        if (getAudioManager().isSpeakerphoneOn() != enabled) {
            log().warning("Speakerphone mode did not change as expected!");
        }
    }

    @Override
    public void onBluetoothConnectionChanged()
    {
        notifyAudioRouteChanged();
    }
}
