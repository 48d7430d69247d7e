/*
 * Posts each notification under the numeric id of its Type and keeps a string set of those ids in
 * private shared preferences. An id is added after a successful show and removed on hide. hideAll
 * reads that set, rebuilds each Type through the factory given to the constructor, cancels it and
 * deletes the set. The public methods are synchronized on the emitter, so their read-modify-write
 * of the stored set does not interleave.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;

import androidx.core.app.NotificationManagerCompat;

import cz.dorvezo.ali.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Shows and hides the notifications of the application, one notification per {@link Type}. The ids of the
 * shown notifications are remembered across process restarts so that {@link #hideAll()} also hides the
 * notifications left behind by a previous process.
 */
public class NotificationEmitter {
    private static final Log LOG = new Log(NotificationEmitter.class);
    private static final String PREFS_NAME = "notification_emitter";
    private static final String KEY_SHOWN = "shown";

    public interface Type extends Parcelable {
        int getId();

        String getName();
    }

    /**
     * Turns a stored id back into a Type; hideAll cancels whatever id the returned type reports,
     * so the factory must give a type whose getId equals the id it was given.
     */
    private final IntFunction<Type> mTypeFactory;
    private final NotificationManagerCompat mManager;
    private final SharedPreferences mPrefs;

    public NotificationEmitter(IntFunction<Type> typeFactory, Context context) {
        mTypeFactory = typeFactory;
        mManager = NotificationManagerCompat.from(context);
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void show(Type type, Notification notification) {
        LOG.debug("Showing notification %s", type.getName());
        try {
            mManager.notify(type.getId(), notification);
        } catch (SecurityException e) {
            LOG.warning("Cannot show notification %s: %s", type.getName(), e);
            return;
        }
        final Set<String> shown = getShown();
        // The set is written back only when the id is new; showing the same type again replaces
        // the notification and leaves the preferences untouched.
        if (shown.add(Integer.toString(type.getId()))) {
            mPrefs.edit().putStringSet(KEY_SHOWN, shown).apply();
        }
    }

    public synchronized void hide(Type type) {
        LOG.debug("Hiding notification %s", type.getName());
        mManager.cancel(type.getId());
        final Set<String> shown = getShown();
        if (shown.remove(Integer.toString(type.getId()))) {
            mPrefs.edit().putStringSet(KEY_SHOWN, shown).apply();
        }
    }

    public synchronized void hideAll() {
        for (String id : getShown()) {
            // Stored ids are always written with Integer.toString in this class, so parsing them
            // back yields the original ids.
            final Type type = mTypeFactory.apply(Integer.parseInt(id));
            LOG.debug("Hiding notification %s", type.getName());
            mManager.cancel(type.getId());
        }
        mPrefs.edit().remove(KEY_SHOWN).apply();
    }

    private Set<String> getShown() {
        // SharedPreferences forbids changing the set returned by getStringSet, so callers get a
        // mutable copy; an absent key gives an empty set.
        return new HashSet<>(mPrefs.getStringSet(KEY_SHOWN, new HashSet<>()));
    }
}
