package cz.dorvezo.libsoftphone.internal.process;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.EnumSet;

/**
 * A context requested from {@link PrivilegedManager}.  Its lifecycle is STARTED while all the
 * services granting its privileges run in the foreground, CREATED while they do not
 * and DESTROYED once it is stopped.
 */
public abstract class PrivilegedContext extends ContextWrapper implements LifecycleOwner {
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    protected PrivilegedContext() {
        super(null);
    }

    public abstract EnumSet<Privilege> getPrivileges();

    protected abstract void onStartFailed(EnumSet<Privilege> privileges, Throwable reason);

    final void attachContext(Context context) {
        if (getBaseContext() == null) {
            attachBaseContext(context);
        }
        mLifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    final LifecycleRegistry getLifecycleRegistry() {
        return mLifecycleRegistry;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }
}
