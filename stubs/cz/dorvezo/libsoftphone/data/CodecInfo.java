// Stand-in for the libsoftphone engine's Java API: a codec the engine can use.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

/**
 * A codec: its RTP payload number, short display name and clock rate (Hz).
 */
public final class CodecInfo {
    public final String payloadNumber;
    public final String displayNameShort;
    public final int clockRate;

    public CodecInfo(@NonNull String payloadNumber, @NonNull String displayNameShort, int clockRate) {
        this.payloadNumber = payloadNumber;
        this.displayNameShort = displayNameShort;
        this.clockRate = clockRate;
    }
}
