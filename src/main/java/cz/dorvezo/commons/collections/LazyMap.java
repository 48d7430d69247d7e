/*
 * Wraps a HashMap or an access-ordered LinkedHashMap and fills it through the loader inside get.
 * get, put, remove, containsKey, size and clear synchronize on the map object. The views that
 * AbstractMap builds on entrySet use the wrapped map directly.
 */
package cz.dorvezo.commons.collections;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Map that creates its values on demand: {@link #get(Object)} of a missing key
 * computes the value by the loader and keeps it (a {@code null} value too).
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public final class LazyMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> mValues;
    private final Function<? super K, ? extends V> mLoader;

    private LazyMap(Map<K, V> values, Function<? super K, ? extends V> loader) {
        mValues = values;
        mLoader = Objects.requireNonNull(loader, "loader is null");
    }

    public static <K, V> Map<K, V> empty(Function<? super K, ? extends V> loader) {
        return new LazyMap<>(new HashMap<>(), loader);
    }

    public static <K, V> Map<K, V> leastRecentlyUsed(int capacity, Function<? super K, ? extends V> loader) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive: " + capacity);
        // Access order plus removeEldestEntry drops the least recently used key once size goes
        // above capacity. With capacity 2, the gets a, b, a, c evict b.
        return new LazyMap<>(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        }, loader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized V get(Object key) {
        V value = mValues.get(key);
        // containsKey tells a stored null apart from a missing key, so a loader that returned null
        // is not called again for that key.
        if (value == null && !mValues.containsKey(key)) {
            // The loader runs while the lock is held, so concurrent gets of one key load it once,
            // and other calls on the map wait until it returns.
            value = mLoader.apply((K) key);
            mValues.put((K) key, value);
        }
        return value;
    }

    @Override
    public synchronized V put(K key, V value) {
        return mValues.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return mValues.remove(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return mValues.containsKey(key);
    }

    @Override
    public synchronized int size() {
        return mValues.size();
    }

    @Override
    public synchronized void clear() {
        mValues.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return mValues.entrySet();
    }
}
