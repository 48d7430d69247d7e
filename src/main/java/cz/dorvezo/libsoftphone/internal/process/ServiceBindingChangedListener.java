package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

/**
 * Listener notified when a privileged service gets bound, fails to bind or gets unbound.
 */
public interface ServiceBindingChangedListener {

    default void onSuccessfulBind(ComponentName component) {
    }

    default void onFailedBind(ComponentName component, Throwable throwable) {
    }

    default void onUnbind(ComponentName component) {
    }
}
