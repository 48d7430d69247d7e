package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Before Android 12 there is no listener of the audio mode: the mode is polled.
 */
public class AudioModeObserverApi21Impl extends AudioModeObserverApiBase
{
    private static final long POLL_INTERVAL_MILLIS = 20;

    private int mLastMode;

    private final Runnable mPoll = new Runnable()
    {
        @Override
        public void run()
        {
            // scheduled first: a detected switch may stop the observation
            AndroidUtil.handler.postDelayed(this, POLL_INTERVAL_MILLIS);
            int mode = getAudioManager().getMode();
            if (mode != mLastMode)
            {
                mLastMode = mode;
                onModeChanged();
            }
        }
    };

    public AudioModeObserverApi21Impl(Listener listener, AudioManager audioManager)
    {
        super(listener, audioManager);
    }

    @Override
    protected void startObserving()
    {
        mLastMode = getAudioManager().getMode();
        AndroidUtil.handler.postDelayed(mPoll, POLL_INTERVAL_MILLIS);
    }

    @Override
    protected void stopObserving()
    {
        AndroidUtil.handler.removeCallbacks(mPoll);
    }
}
