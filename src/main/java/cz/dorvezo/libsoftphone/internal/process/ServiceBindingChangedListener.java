package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

/**
 * Listener notified when a privileged service gets bound, fails to bind or gets unbound.
 */
public interface ServiceBindingChangedListener {

    /**
     * The service is bound and runs in the foreground.
     */
    default void onSuccessfulBind(ComponentName component) {
    }

    /**
     * The service could not be bound or could not enter the foreground.
     *
     * @param throwable the reason, null when the binding was just refused
     */
    default void onFailedBind(ComponentName component, Throwable throwable) {
    }

    /**
     * The service was unbound on request.
     */
    default void onUnbind(ComponentName component) {
    }
}
