/*
 * Routes call audio on newer platforms by choosing a communication device from AudioManager's list
 * of available devices, rather than by toggling flags. setRoute maps a route to a primary device
 * type plus backup types, tries each in order, and clears the communication device if none can be
 * set. The current route is read back from the selected communication device. The
 * communication-device listener is added and removed together with the parent's listeners, and
 * every change, including a reset, is forwarded as a route change.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class AudioRouteManagerApi31Impl extends AudioRouteManagerWithDeviceCallback implements AudioManager.OnCommunicationDeviceChangedListener
{
    private static final Log LOG = new Log(AudioRouteManagerApi31Impl.class);

    public AudioRouteManagerApi31Impl(AudioManager manager, ApiListener listener)
    {
        super(manager, listener);
    }

    @Override
    public AudioRoute getRoute()
    {
        AudioDeviceInfo device = getAudioManager().getCommunicationDevice();

        if (device == null)
        {
            log().info("No communication device is currently set.");
            // No device selected is reported as Unselected, which setRoute also uses to clear the
            // selection.
            return AudioRoute.Unselected;
        }

        log().info("Current audio route is: %s, type %s", AudioUtil.formatAudioDeviceProductName(device), AudioUtil.formatDeviceInfoType(device.getType()));
        return AudioRoute.fromAudioDeviceInfo(device);
    }

    private boolean trySetCommunicationDevice(int type)
    {
        // Only devices of exactly the requested type count; an empty list means this type cannot
        // be used now, and the caller moves on to its next backup.
        List<AudioDeviceInfo> deviceInfos = getAudioManager().getAvailableCommunicationDevices().stream().filter((device) -> device.getType() == type).collect(Collectors.toList());
        if (deviceInfos.isEmpty())
        {
            log().info("Could not set audio route type %s, no such route available", AudioUtil.formatDeviceInfoType(type));
            return false;
        }

        AudioDeviceInfo selectedAudioDevice;
        // When more than one SCO device is present, the first one that is not a watch wins.
        // Example: if the list is a watch followed by earbuds, the earbuds are chosen; if the list
        // has two watches, the first watch is chosen.
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && deviceInfos.size() > 1)
        {
            Optional<AudioDeviceInfo> optionalAudioDevice = deviceInfos.stream().filter((device) -> !isBtWatch(device)).findFirst();
            selectedAudioDevice = optionalAudioDevice.orElseGet(() -> deviceInfos.get(0));
        } else
        {
            selectedAudioDevice = deviceInfos.get(0);
        }
        boolean success = getAudioManager().setCommunicationDevice(selectedAudioDevice);
        if (success)
        {
            // On some devices the SCO selection is set a second time after 200 ms; the result of
            // that second call is only logged and does not change the returned value.
            boolean needsDelayedRegistration = OEMUtil.probablyNeedsDelayedAudioRouteRegistration() && selectedAudioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            if (needsDelayedRegistration)
            {
                AudioDeviceInfo finalSelectedAudioDevice = selectedAudioDevice;
                AndroidUtil.handler.postDelayed(() ->
                {
                            boolean result = getAudioManager().setCommunicationDevice(finalSelectedAudioDevice);
                            log().info("Setting audio route again to type %s, name %s, result %b", AudioUtil.formatDeviceInfoType(type), AudioUtil.formatAudioDeviceProductName(finalSelectedAudioDevice), result);
                        }
                        , 200);
            }
            log().info("Setting audio route to type %s, name %s", AudioUtil.formatDeviceInfoType(type), AudioUtil.formatAudioDeviceProductName(selectedAudioDevice));
        } else
        {
            log().info("Could not set audio route type %s", AudioUtil.formatDeviceInfoType(type));
        }

        return success;
    }

    @Override
    public void setRoute(AudioRoute route, boolean enforce)
    {
        if (route == AudioRoute.Unselected)
        {
            getAudioManager().clearCommunicationDevice();// hard reset
            return;
        }
        // An unchanged route returns without calling the AudioManager, so there is no reset and no
        // callback.
        if (getRoute() == route)
        {
            return;
        }

        // This starting value is the primary type for the Headset case, which does not overwrite
        // it.
        int routeType = AudioDeviceInfo.TYPE_WIRED_HEADSET;
        List<Integer> backupRoutes = null;

        switch (route)
        {
            case Speaker:
                routeType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                backupRoutes = List.of(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE);
                break;
            case Headset:
                backupRoutes = List.of(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
                break;
            case BluetoothSCO:
                routeType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                break;
            // Receiver, BluetoothA2DP and any other route go to the built-in earpiece, with no
            // backups.
            default:
                routeType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                break;
        }

        log().info("Trying to set audio route %s, selected type %s.", route.name(), AudioUtil.formatDeviceInfoType(routeType));
        if (trySetCommunicationDevice(routeType))
        {
            return;
        }

        // Example: a Headset request with only a USB headset connected tries the wired headset,
        // then wired headphones, then the USB headset, and stops at the first success.
        if (backupRoutes != null)
        {
            for (int backupRoute : backupRoutes)
            {
                log().info("...Trying to connect to backup device type %s", AudioUtil.formatDeviceInfoType(backupRoute));
                if (trySetCommunicationDevice(backupRoute))
                {
                    return;
                }
            }
        }

        log().info("Setting audio route %s failed, resetting routing configuration", route.name());
        // Reached only when every candidate type failed; the system then goes back to its default
        // routing.
        getAudioManager().clearCommunicationDevice();// hard reset
    }

    public boolean isBtWatch(AudioDeviceInfo audioDeviceInfo)
    {
        // Matches "watch" anywhere in the product name without regard to case. Locale.ROOT keeps
        // the lowercasing independent of the device language.
        return audioDeviceInfo.getProductName().toString().toLowerCase(Locale.ROOT).contains("watch");
    }

    @Override
    public boolean hasOnlyBluetoothWatch()
    {
        List<AudioDeviceInfo> devices = getAudioManager().getAvailableCommunicationDevices();
        final List<AudioDeviceInfo> bluetoothDevices = devices.stream().filter((device) -> device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO).collect(Collectors.toList());

        final long bluetoothHeadsetCount = bluetoothDevices.size();

        // No SCO devices means false, not true, even though every device in an empty list would
        // count as a watch.
        if (bluetoothHeadsetCount == 0)
        {
            return false;
        }

        final long bluetoothWatches = bluetoothDevices.stream().filter(this::isBtWatch).count();
        // True only when every SCO device is a watch. Example: two SCO devices of which one is a
        // watch gives 1 versus 2, so the result is false.
        final boolean result = bluetoothWatches == bluetoothHeadsetCount;

        log().info("Device has only Bluetooth watch status: %b", result);
        return result;
    }

    @Override
    public void tearDown()
    {
        super.tearDown();
        // Clears any device chosen by setRoute after the parent's teardown has run.
        getAudioManager().clearCommunicationDevice();
    }

    @Override
    public void unregisterListeners()
    {
        super.unregisterListeners();
        getAudioManager().removeOnCommunicationDeviceChangedListener(this);
    }

    @Override
    public void registerListeners()
    {
        super.registerListeners();
        // Callbacks run on the main executor, the same thread the route-change notifications from
        // the other classes are posted to.
        getAudioManager().addOnCommunicationDeviceChangedListener(AndroidUtil.getContext().getMainExecutor(), this);
    }

    @Override
    protected Log log()
    {
        return LOG;
    }

    @Override
    public void onCommunicationDeviceChanged(@Nullable AudioDeviceInfo audioDeviceInfo)
    {
        if (audioDeviceInfo == null)
        {
            log().info("Communication device setting has been reset.");
        } else
        {
            log().info("Communication device changed to type %s, name %s", AudioUtil.formatDeviceInfoType(audioDeviceInfo.getType()), AudioUtil.formatAudioDeviceProductName(audioDeviceInfo));
        }
        // Notifies for a null device too, so listeners also see the change after a
        // clearCommunicationDevice reset.
        notifyAudioRouteChanged();
    }
}
