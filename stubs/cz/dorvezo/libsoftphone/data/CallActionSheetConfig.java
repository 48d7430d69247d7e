// Stand-in for the libsoftphone engine's Java API: what the user picks from when dialing asks them how.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The number being dialed, through which account, and the dial actions offered for it.
 */
public final class CallActionSheetConfig {
    public final String uri;
    public final String accountId;
    public final DialAction[] actions;

    public CallActionSheetConfig(@NonNull String uri, @Nullable String accountId, @NonNull DialAction[] actions) {
        this.uri = uri;
        this.accountId = accountId;
        this.actions = actions.clone();
    }
}
