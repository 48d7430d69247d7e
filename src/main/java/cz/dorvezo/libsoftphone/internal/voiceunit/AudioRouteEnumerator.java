package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.HashSet;

/**
 * Lists the audio routes a call can use now.
 */
@FunctionalInterface
public interface AudioRouteEnumerator
{
    HashSet<AudioRoute> getAvailableRouteSet(AudioManager manager);
}
