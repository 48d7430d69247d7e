// Stand-in for the libsoftphone engine's Java API: the voicemail box of an account.
package cz.dorvezo.libsoftphone.data;

/**
 * Namespace of the voicemail types.
 */
public final class Voicemail {
    private Voicemail() {
    }

    public static final class Record {
        public final int newMessages;
        public final int oldMessages;

        public Record(int newMessages, int oldMessages) {
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }
    }
}
