// Stand-in for the libsoftphone engine's Java API: how to dial a number.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A way of dialing, named by its id (e.g. "voiceCall", "videoCall", "gsmCall").
 */
public final class DialAction {
    public static final DialAction VOICE_CALL = new DialAction("voiceCall");

    private final String mId;

    private DialAction(@NonNull String id) {
        mId = id;
    }

    @Nullable
    public static DialAction from(@Nullable String id) {
        if (id == null || id.trim().isEmpty()) return null;
        return VOICE_CALL.mId.equals(id.trim()) ? VOICE_CALL : new DialAction(id.trim());
    }

    public static boolean isEmpty(@Nullable DialAction action) {
        return action == null || action.mId.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DialAction && mId.equals(((DialAction) other).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return mId;
    }
}
