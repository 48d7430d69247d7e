package cz.dorvezo.libsoftphone.internal.voiceunit;

import cz.dorvezo.ali.JNI;

/**
 * A part of the native voice unit that lives on the Java side (audio mode, audio route...). The engine initializes it
 * when call audio starts, re-initializes it when the audio setup changes and de-initializes it when the audio stops.
 */
public abstract class VoiceUnitManager
{
    @JNI
    protected abstract boolean needsInitialization();

    @JNI
    protected abstract void initialize(boolean isEmbedded);

    @JNI
    protected abstract void reinitialize(boolean isEmbedded);

    @JNI
    protected abstract void deinitialize();
}
