// Stand-in for the libsoftphone engine: activity lifecycle callbacks dispatched by LifecycleTracker.
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;

public final class LifecycleListeners {
    private LifecycleListeners() {
    }

    public interface OnActivityResumed { void onActivityResumed(Activity activity); }
    public interface OnActivityPaused { void onActivityPaused(Activity activity); }
    public interface OnActivityStopped { void onActivityStopped(Activity activity); }
}
