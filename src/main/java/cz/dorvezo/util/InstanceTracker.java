package cz.dorvezo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Keeps weak references to the live instances of a class, so that all of them can be reached at once.
 */
public class InstanceTracker<T> {
    private final Set<T> mInstances = Collections.newSetFromMap(new WeakHashMap<>());

    public synchronized void add(T instance) {
        mInstances.add(instance);
    }

    public synchronized void remove(T instance) {
        mInstances.remove(instance);
    }

    public void accept(Consumer<T> action) {
        List<T> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(mInstances);
        }
        for (T instance : snapshot) {
            action.accept(instance);
        }
    }
}
