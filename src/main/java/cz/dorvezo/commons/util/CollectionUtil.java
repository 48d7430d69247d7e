/*
 * Static helpers that return the first non-null of several values, build a read-only copy of a map
 * with extra entries added, and test whether an int or object array holds a value, treating a null
 * array as empty.
 */
package cz.dorvezo.commons.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class CollectionUtil {

    private CollectionUtil() {
        // no instances
    }

    @SafeVarargs
    public static <T> T coalesce(T... values) {
        // Scans left to right and stops at the first non-null value, so coalesce(null, "a", "b")
        // gives "a". With no arguments, or only nulls, it returns null.
        for (T value : values) {
            if (value != null) return value;
        }
        return null;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> merge(Map<K, V> map, Map.Entry<K, V>... entries) {
        // The LinkedHashMap copy keeps the source map's order and leaves that map unchanged. A
        // later entry replaces an existing key in place, so merging b=3 and c=4 into {a=1, b=2}
        // gives {a=1, b=3, c=4}.
        final Map<K, V> result = new LinkedHashMap<>(map);
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        // Callers get a read-only view over a private copy, so the result cannot be changed
        // through it.
        return Collections.unmodifiableMap(result);
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) return false;
        for (int item : array) {
            if (item == value) return true;
        }
        return false;
    }

    public static <T> boolean contains(T[] array, T value) {
        if (array == null) return false;
        for (T item : array) {
            // Objects.equals lets a null value match a null element.
            if (Objects.equals(item, value)) return true;
        }
        return false;
    }
}
