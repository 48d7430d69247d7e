// Stand-in for the libsoftphone engine's Java API: the typing state of a user in a stream.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Whether the user is typing (active) a message into the stream, sent to its parties through the account.
 */
public class ComposingInfo {
    public final EventStream stream;
    /** The account the state is sent through, null for the default one. */
    public final String accountId;
    public boolean active;

    public ComposingInfo(@NonNull EventStream stream, @Nullable String accountId) {
        this.stream = stream;
        this.accountId = accountId;
    }

    @NonNull
    @Override
    public String toString() {
        return stream.key + (active ? " typing" : " idle");
    }
}
