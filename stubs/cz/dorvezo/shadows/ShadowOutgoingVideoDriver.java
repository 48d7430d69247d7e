// Stand-in for the libsoftphone engine's side of OutgoingVideoDriver (its native debug switch).
package cz.dorvezo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.SDK;

/** Extended video debugging is on in a debug build of the engine. */
@Implements(className = "cz.dorvezo.libsoftphone.internal.video.OutgoingVideoDriver")
public class ShadowOutgoingVideoDriver {
    public ShadowOutgoingVideoDriver() {
    }

    @Implementation
    public boolean isExtendedVideoDebugEnabled() {
        return SDK.debug;
    }
}
