/*
 * Picks the PendingIntent mutability flags for notifications: from Build.VERSION_CODES.S on,
 * mutable only when an action takes remote input such as a typed reply, immutable in every other
 * case.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Mutability of the pending intents of notifications.
 */
final class PendingIntentNotificationCompat {

    private PendingIntentNotificationCompat() {
    }

    static int getMutabilityFlag(@Nullable List<NotificationCompat.Action> actions) {
        if (actions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (NotificationCompat.Action action : actions) {
                // One action with at least one remote input is enough; null and empty arrays count
                // as none.
                if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                    return PendingIntent.FLAG_MUTABLE;
                }
            }
        }
        return PendingIntent.FLAG_IMMUTABLE;
    }

    static int getReplyMutabilityFlag() {
        // Below S the reply intent gets no mutability flag at all.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }
}
