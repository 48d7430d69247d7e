package cz.dorvezo.forms;

import cz.dorvezo.libsoftphone.internal.ListenerHolder;

import java.util.Set;

/**
 * Something a form is made of. Items carry listeners ({@link Listener}) and take part in binding: the
 * {@link BindingListener}s (conditions) collected from the whole form are offered every item of it, so that a
 * condition can attach itself to the items it depends on.
 */
public abstract class Item {

    public interface Listener {
    }

    public interface BindingListener {
        void bind(Item item);
    }

    protected final ListenerHolder<Listener> mItemListeners = new ListenerHolder<>();

    public void bindListener(Listener listener) {
        mItemListeners.add(listener);
    }

    public void unbindListener(Listener listener) {
        mItemListeners.remove(listener);
    }

    public void collectListeners(Set<BindingListener> listeners) {
    }

    public void bindListeners(Set<BindingListener> listeners) {
        for (BindingListener listener : listeners) {
            listener.bind(this);
        }
    }
}
