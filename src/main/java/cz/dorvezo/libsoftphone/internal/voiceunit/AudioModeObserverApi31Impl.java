/*
 * Reports audio mode changes through the platform's mode-change listener, which exists from
 * Android 12, instead of polling. The base class starts and stops this listener around each
 * awaited switch.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Observes the audio mode with {@link AudioManager.OnModeChangedListener} (Android 12+).
 */
public class AudioModeObserverApi31Impl extends AudioModeObserverApiBase
{
    /**
     * The new mode passed in is not used; the base class only learns that a change happened.
     */
    private final AudioManager.OnModeChangedListener mModeListener = mode -> onModeChanged();

    public AudioModeObserverApi31Impl(Listener listener, AudioManager audioManager)
    {
        super(listener, audioManager);
    }

    @Override
    protected void startObserving()
    {
        getAudioManager().addOnModeChangedListener(AndroidUtil.getContext().getMainExecutor(), mModeListener);
    }

    @Override
    protected void stopObserving()
    {
        getAudioManager().removeOnModeChangedListener(mModeListener);
    }
}
