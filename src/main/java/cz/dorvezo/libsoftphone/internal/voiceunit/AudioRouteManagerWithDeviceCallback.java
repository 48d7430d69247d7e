/*
 * Route manager that gets its available routes from the device listing of
 * AudioRouteEnumeratorApi23 and learns of changes from an audio device callback. registerListeners
 * attaches the callback on AndroidUtil.handler. Each added or removed device is logged and
 * triggers notifyAvailableRoutesChanged. unregisterListeners detaches the callback.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Route manager that enumerates the routes from the audio devices and reports a change of the available routes when
 * a device comes or goes.
 */
public abstract class AudioRouteManagerWithDeviceCallback extends AudioRouteManagerApiBase implements AudioRouteEnumeratorApi23
{
    /**
     * The device arrays passed in are used only for the log line; both events then send the same
     * notification.
     */
    private final AudioDeviceCallback mDeviceCallback = new AudioDeviceCallback()
    {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
        {
            log().info("Audio devices added: %s", format(addedDevices));
            notifyAvailableRoutesChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
        {
            log().info("Audio devices removed: %s", format(removedDevices));
            notifyAvailableRoutesChanged();
        }
    };

    public AudioRouteManagerWithDeviceCallback(AudioManager audioManager, ApiListener listener)
    {
        super(audioManager, listener);
    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator()
    {
        // The class is its own enumerator, through the default method it inherits from
        // AudioRouteEnumeratorApi23.
        return this;
    }

    @Override
    public void registerListeners()
    {
        getAudioManager().registerAudioDeviceCallback(mDeviceCallback, AndroidUtil.handler);
    }

    @Override
    public void unregisterListeners()
    {
        getAudioManager().unregisterAudioDeviceCallback(mDeviceCallback);
    }

    @Override
    public void tearDown()
    {
        // nop, the device callback goes with unregisterListeners()
    }

    /**
     * Joins the type and product name of each device, e.g. two devices give "TYPE_WIRED_HEADSET
     * <name>, TYPE_BUILTIN_SPEAKER <name>"; an empty array gives an empty string.
     */
    private static String format(AudioDeviceInfo[] devices)
    {
        return Arrays.stream(devices)
                .map(device -> AudioUtil.formatDeviceInfoType(device.getType()) + " " + AudioUtil.formatAudioDeviceProductName(device))
                .collect(Collectors.joining(", "));
    }
}
