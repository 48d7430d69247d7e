/*
 * Waits for an audio mode switch. waitForModeSwitch starts the subclass's observation once and
 * arms a timeout on AndroidUtil.handler. Each mode change goes to the listener until the listener
 * returns true. Acceptance, the timeout and tearDown all end in stopWaiting, which cancels the
 * timeout and stops observing.
 */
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
        boolean onAudioModeSwitchDetected();

        void onAudioModeSwitchTimeout();
    }

    private final Listener mListener;
    private final AudioManager mAudioManager;
    /**
     * Volatile because onModeChanged reads it without holding the lock.
     */
    private volatile boolean mWaiting = false;

    private final Runnable mTimeout = () -> {
        // Does nothing if it runs after waiting has already ended.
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

    public synchronized void waitForModeSwitch(long timeoutMillis)
    {
        // Calling again while waiting restarts the timeout without starting the observation a
        // second time.
        AndroidUtil.handler.removeCallbacks(mTimeout);
        if (!mWaiting)
        {
            mWaiting = true;
            startObserving();
        }
        AndroidUtil.handler.postDelayed(mTimeout, timeoutMillis);
    }

    public void tearDown()
    {
        stopWaiting();
    }

    protected void onModeChanged()
    {
        // A listener that answers false keeps the wait going until the next change or the timeout.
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
