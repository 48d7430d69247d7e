package cz.dorvezo.commons.ref;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Reference to a value that is computed by a supplier on the first {@link #get()}.
 * The supplier is called at most once, also when accessed from several threads.
 *
 * @param <T> type of the value
 */
public final class Lazy<T> {

    private Supplier<? extends T> mSupplier;
    private volatile boolean mInitialized;
    private T mValue;

    private Lazy(Supplier<? extends T> supplier) {
        mSupplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<? extends T> supplier) {
        Objects.requireNonNull(supplier, "supplier is null");
        return new Lazy<>(supplier);
    }

    public T get() {
        if (!mInitialized) {
            synchronized (this) {
                if (!mInitialized) {
                    mValue = mSupplier.get();
                    mSupplier = null;
                    mInitialized = true;
                }
            }
        }
        return mValue;
    }
}
