/*
 * Uses the same Bluetooth and speakerphone routing as the API 21 class, but lists available routes
 * through the AudioRouteEnumeratorApi23 interface that this class implements.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.Log;

public class AudioRouteManagerApi23Impl extends AudioRouteManagerApi21Impl implements BluetoothSCO.Listener, AudioRouteEnumeratorApi23
{
    private static final Log LOG = new Log(AudioRouteManagerApi23Impl.class);

    public AudioRouteManagerApi23Impl(AudioManager manager, ApiListener listener)
    {
        super(manager, listener);
    }

    @Override
    protected Log log()
    {
        return LOG;
    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator()
    {
        // Returns this object, so getRoute and getAvailableRoutes in the parent use the
        // interface's enumeration instead of the parent's lambda.
        return this;
    }
}
