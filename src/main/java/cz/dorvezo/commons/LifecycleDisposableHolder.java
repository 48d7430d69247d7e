package cz.dorvezo.commons;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Objects;

/**
 * Holding disposables that will be disposed at certain point of the
 * lifecycle of a {@link LifecycleOwner}.
 */
public class LifecycleDisposableHolder {

    private final DisposableHolder mDisposableHolder;

    /**
     * Creates disposable holder.
     * 
     * @param owner
     *            is a lifecycle owner.
     * @param disposeState
     *            when a lifecycle owner reaches this state all the disposables
     *            will be disposed.
     * @return A newly created disposables holder.
     */
    public static LifecycleDisposableHolder create(LifecycleOwner owner, Lifecycle.State disposeState) {
        Objects.requireNonNull(owner, "lifecycle owner is null");
        Objects.requireNonNull(disposeState, "dispose state is null");

        return new LifecycleDisposableHolder(owner, disposeState);
    }

    private LifecycleDisposableHolder(LifecycleOwner owner, Lifecycle.State disposeState) {
        mDisposableHolder = new DisposableHolder();
        // Get the underlying lifecycle
        Lifecycle lifecycle = owner.getLifecycle();
        // If the current lifecycle state of the owner is at or below the dispose state
        // and the owner is not still initializing, then dispose now.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED
                && disposeState.isAtLeast(lifecycle.getCurrentState())) {
            // INITIALIZED is excluded because it is the lowest state, so isAtLeast would hold for
            // every disposeState and a not yet created owner would be disposed at once. Otherwise
            // an owner already at or below disposeState, such as CREATED with disposeState
            // STARTED, is disposed here and no observer is added.
            mDisposableHolder.dispose();
            return;
        }
        // Observe the lifecycle and dispose at or below the particular state
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // Only downward events count. ON_CREATE also targets CREATED, so with disposeState
                // CREATED it would otherwise dispose while the owner starts up.
                boolean downward = event == Lifecycle.Event.ON_PAUSE
                        || event == Lifecycle.Event.ON_STOP
                        || event == Lifecycle.Event.ON_DESTROY;
                if (downward && disposeState.isAtLeast(event.getTargetState())) {
                    mDisposableHolder.dispose();
                    // Removing the observer keeps disposal to a single time, since later events
                    // such as ON_STOP after ON_PAUSE would match again.
                    lifecycle.removeObserver(this);
                }
            }
        });
    }

    /**
     * Adds disposable to holder.
     * 
     * @param disposable
     *            will be added to the holder.
     */
    public synchronized void add(Disposable disposable) {
        mDisposableHolder.add(disposable);
    }

    /**
     * Removes disposable from holder.
     * 
     * @param disposable
     *            will be removed from the holder.
     */
    public synchronized void remove(Disposable disposable) {
        mDisposableHolder.remove(disposable);
    }
}
