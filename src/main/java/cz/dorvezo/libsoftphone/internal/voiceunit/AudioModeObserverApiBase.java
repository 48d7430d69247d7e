package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Watches the audio mode while a mode switch is awaited: reports every observed change of the mode to the
 * {@link Listener} until it accepts one, or reports a timeout.
 */
public abstract class AudioModeObserverApiBase
{
    public interface Listener
    {
        /**
         * The audio mode has changed.
         *
         * @return true when the awaited switch is done and the observation can stop
         */
        boolean onAudioModeSwitchDetected();

        /**
         * The awaited mode switch did not come in time.
         */
        void onAudioModeSwitchTimeout();
    }

    private final Listener mListener;
    private final AudioManager mAudioManager;
    private volatile boolean mWaiting = false;

    private final Runnable mTimeout = () -> {
        if (!mWaiting)
            return;
        stopWaiting();
        getListener().onAudioModeSwitchTimeout();
    };

    protected AudioModeObserverApiBase(Listener listener, AudioManager audioManager)
    {
        mListener = listener;
        mAudioManager = audioManager;
    }

    protected Listener getListener()
    {
        return mListener;
    }

    protected AudioManager getAudioManager()
    {
        return mAudioManager;
    }

    /**
     * Starts (or prolongs) the observation; the timeout is reported when no accepted switch comes within the time.
     */
    public synchronized void waitForModeSwitch(long timeoutMillis)
    {
        AndroidUtil.handler.removeCallbacks(mTimeout);
        if (!mWaiting)
        {
            mWaiting = true;
            startObserving();
        }
        AndroidUtil.handler.postDelayed(mTimeout, timeoutMillis);
    }

    /**
     * Stops the observation, nothing more is reported.
     */
    public void tearDown()
    {
        stopWaiting();
    }

    /**
     * To be called by the implementations when they see the mode change.
     */
    protected void onModeChanged()
    {
        if (mWaiting && getListener().onAudioModeSwitchDetected())
        {
            stopWaiting();
        }
    }

    private synchronized void stopWaiting()
    {
        AndroidUtil.handler.removeCallbacks(mTimeout);
        if (mWaiting)
        {
            mWaiting = false;
            stopObserving();
        }
    }

    protected abstract void startObserving();

    protected abstract void stopObserving();
}
