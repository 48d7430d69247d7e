// Stand-in for the libsoftphone engine's Java API: which directions of a media stream are available.
package cz.dorvezo.libsoftphone.data;

/**
 * Whether the stream (e.g. video of a call) can flow in (incoming) and out (outgoing).
 */
public final class StreamAvailability {
    public final boolean incoming;
    public final boolean outgoing;

    public StreamAvailability(boolean incoming, boolean outgoing) {
        this.incoming = incoming;
        this.outgoing = outgoing;
    }
}
