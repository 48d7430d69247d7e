/*
 * Base class for the platform-specific route managers. It holds the AudioManager and the listener,
 * forwards change notifications from subclasses to that listener, and builds the list of available
 * routes from whichever enumerator the subclass provides. The subclasses supply the getting and
 * setting of routes, the listener lifecycle and teardown.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.HashSet;

public abstract class AudioRouteManagerApiBase
{
    private final AudioManager mAudioManager;
    private final ApiListener mListener;

    public AudioRouteManagerApiBase(AudioManager audioManager, ApiListener listener)
    {
        mAudioManager = audioManager;
        mListener = listener;
    }

    private ApiListener getListener()
    {
        return mListener;
    }

    protected void notifyAvailableRoutesChanged()
    {
        getListener().onAvailableRoutesChanged();
    }

    protected void notifyAudioRouteChanged()
    {
        getListener().onRouteChanged();
    }

    public AudioManager getAudioManager()
    {
        return mAudioManager;
    }

    protected void onSettingsChanged()
    {
    }

    protected abstract AudioRouteEnumerator getAudioRouteEnumerator();

    /**
     * A new set is requested from the enumerator on each call, so the result reflects the devices
     * connected at that moment.
     */
    protected HashSet<AudioRoute> getRouteSetFromEnumerator()
    {
        return getAudioRouteEnumerator().getAvailableRouteSet(getAudioManager());
    }

    public AudioRoute[] getAvailableRoutes()
    {
        HashSet<AudioRoute> audioRoutes = getRouteSetFromEnumerator();
        // The order of the array follows the HashSet iteration order, so callers must not depend
        // on it.
        return audioRoutes.toArray(new AudioRoute[audioRoutes.size()]);
    }

    public abstract AudioRoute getRoute();

    public abstract void setRoute(AudioRoute route, boolean calledForced);

    public abstract boolean hasOnlyBluetoothWatch();

    public abstract void unregisterListeners();

    public abstract void registerListeners();

    protected abstract Log log();

    public abstract void tearDown();

    /**
     * Receives the notifications from the notify methods: one when the set of usable routes
     * changes, one when the active route changes.
     */
    public interface ApiListener
    {
        void onAvailableRoutesChanged();

        void onRouteChanged();
    }
}
