package cz.dorvezo.common.viewmvx;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the presenters of MVX screens: keeps the listeners and, when bound to a lifecycle owner,
 * passes its lifecycle events to {@link #onLifecycleEvent(LifecycleOwner, Lifecycle.Event)}.
 *
 * @param <L> the listener type
 */
public abstract class BaseObservablePresenterMvx<L> {

    private final Set<L> mListeners = new CopyOnWriteArraySet<>();

    protected BaseObservablePresenterMvx() {
    }

    protected BaseObservablePresenterMvx(LifecycleOwner lifecycleOwner) {
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) this::onLifecycleEvent);
    }

    public void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
    }

    public final void registerListener(L listener) {
        mListeners.add(listener);
    }

    public final void unregisterListener(L listener) {
        mListeners.remove(listener);
    }

    protected Set<L> getListeners() {
        return Collections.unmodifiableSet(mListeners);
    }
}
