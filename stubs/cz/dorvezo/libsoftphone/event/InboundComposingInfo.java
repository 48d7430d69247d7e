// Stand-in for the libsoftphone engine's Java API: the typing state of a remote user.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A remote user of the stream is typing (active) or stopped typing.
 */
public class InboundComposingInfo extends ComposingInfo {
    /** Address of the remote user who types. */
    public final String remoteUri;

    public InboundComposingInfo(@NonNull EventStream stream, @Nullable String remoteUri, boolean active) {
        super(stream, null);
        this.remoteUri = remoteUri;
        this.active = active;
    }
}
