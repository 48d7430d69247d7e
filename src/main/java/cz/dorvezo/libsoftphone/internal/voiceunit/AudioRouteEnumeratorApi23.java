package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the routes from the audio devices (Android 6+): the communication devices on Android 12+, the output devices
 * before. A2DP devices are left out, a call cannot use them.
 */
public interface AudioRouteEnumeratorApi23 extends AudioRouteEnumerator
{
    @Override
    default HashSet<AudioRoute> getAvailableRouteSet(AudioManager manager)
    {
        List<AudioDeviceInfo> devices = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? manager.getAvailableCommunicationDevices()
                : Arrays.asList(manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        HashSet<AudioRoute> routes = new HashSet<>();
        for (AudioDeviceInfo device : devices)
        {
            AudioRoute route = AudioRoute.fromAudioDeviceInfo(device);
            if (route != AudioRoute.Unselected && route != AudioRoute.BluetoothA2DP)
            {
                routes.add(route);
            }
        }
        return routes;
    }
}
