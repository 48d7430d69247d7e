package cz.dorvezo.libsoftphone.internal.voiceunit;

import cz.dorvezo.ali.JNI;

/**
 * A part of the native voice unit that lives on the Java side (audio mode, audio route...). The engine initializes it
 * when call audio starts, re-initializes it when the audio setup changes and de-initializes it when the audio stops.
 */
public abstract class VoiceUnitManager
{
    /**
     * @return true when {@link #initialize(boolean)} has to be called (again) before the manager can be used
     */
    @JNI
    protected abstract boolean needsInitialization();

    /**
     * @param isEmbedded whether the voice unit runs embedded in another application's call (e.g. Telecom managed)
     */
    @JNI
    protected abstract void initialize(boolean isEmbedded);

    @JNI
    protected abstract void reinitialize(boolean isEmbedded);

    @JNI
    protected abstract void deinitialize();
}
