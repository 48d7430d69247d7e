// Stand-in for the libsoftphone engine's side of CallUtil (its native codec, GSM interruption and video checks).
package cz.dorvezo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;

@Implements(className = "cz.dorvezo.softphone.call.util.CallUtil")
public class ShadowCallUtil {
    /** HD audio: the codecs both ways (by RTP payload number) are wideband, 16 kHz or more. */
    @Implementation
    public static boolean isAudioCodecHdFromPayloads(String audioIncomingCodec, String audioOutgoingCodec) {
        return isWideband(audioIncomingCodec) && isWideband(audioOutgoingCodec);
    }

    private static boolean isWideband(String payloadNumber) {
        if (payloadNumber == null) return false;
        for (CodecInfo codec : Instance.System.getAudioCodecs()) {
            if (codec.payloadNumber.equals(payloadNumber)) return codec.clockRate >= 16000;
        }
        return false;
    }

    /** A GSM call interrupts: the calls going on are put on hold. The icon is for the engine's hold notice. */
    @Implementation
    public static void putOnHoldWithGsmInterruptionMessage(InputStream icon) {
        for (String conference : Instance.Calls.Conferences.list()) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                if (!Instance.Calls.getState(call).isTerminal()) Instance.Calls.setHeld(call, true);
            }
        }
        if (icon != null) {
            try {
                icon.close();
            } catch (IOException ignored) {
                // the icon was only to be read
            }
        }
    }

    /** Video controls are shown for a call going on in an account ready for video. */
    @Implementation
    public static boolean shouldShowVideoControls(CallEvent call) {
        return call != null && !Instance.Calls.getState(call).isTerminal() && Instance.Registration.readyForVideo(call.getAccountId());
    }
}
