// Stand-in for the libsoftphone engine's Java API: the encryption of the media of a call.
package cz.dorvezo.libsoftphone.data;

/**
 * Encryption of the audio and video streams of a call, as reported in the call's "security" transient
 * (read by the app's SecurityStatusParser).
 */
public class SecurityStatus {
    public enum State {
        Unencrypted,
        /** The keys are being negotiated. */
        KeyExchange,
        Encrypted
    }

    public enum KeyExchange {
        None,
        SDES,
        ZRTP,
        DTLS
    }

    public Stream audio = new Stream();
    /** Null when the call has no video. */
    public Stream video;

    public static class Stream {
        /** Whether the stream flows. */
        public boolean active;
        public State state = State.Unencrypted;
        public KeyExchange keyExchange = KeyExchange.None;
        /** Null unless the keys are exchanged by ZRTP. */
        public Zrtp zrtp;
        public CipherSuite cipherSuite = new CipherSuite();
    }

    public static class CipherSuite {
        /** What the suite is, as shown to the user (e.g. "AES-CM 128, HMAC-SHA1 80"). */
        public String description = "";
    }

    public static class Zrtp {
        /** The other side is a trusted man in the middle (a PBX). */
        public boolean mitm;
        /** The PBX asks to enroll: to become trusted as a man in the middle. */
        public boolean pbxEnrollment;
        public Cache cache = new Cache();
        /** The short authentication string was confirmed. */
        public boolean confirmInfoValid;
        /** The short authentication string. */
        public String confirmInfoSas;
        /** The short authentication string the man in the middle told. */
        public String confirmInfoFromMitmSas;
    }

    public static class Cache {
        public int flags;
        public boolean mismatch;
    }
}
