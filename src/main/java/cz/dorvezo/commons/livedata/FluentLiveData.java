/*
 * Wraps a LiveData so that operators can be chained, and each operator returns a new wrapper
 * around a derived LiveData that observes the wrapped one. Most operators build a MediatorLiveData
 * whose source callbacks decide what to forward, and a few delegate to Transformations. Counters,
 * flags, seen-sets and last values are created inside each operator call, so every derived
 * LiveData keeps its own state for as long as it exists. The mediators forward only while they are
 * active, and their setValue calls follow LiveData's main-thread rule.
 */
package cz.dorvezo.commons.livedata;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Wrapper around {@link LiveData}, interface similar to {@link io.reactivex.rxjava3.core.Single},
 * {@link io.reactivex.rxjava3.core.Maybe} and {@link io.reactivex.rxjava3.core.Observable}.
 *
 * @param <T> type hold by {@link LiveData}
 * @see LiveData
 */
public final class FluentLiveData<T> implements Supplier<LiveData<T>> {
    // region Constructors
    private final LiveData<T> mData;

    /**
     * Instances come only from of, just or an operator, so mData is never null when built through
     * of.
     */
    private FluentLiveData(LiveData<T> liveData) {
        mData = liveData;
    }

    public static <T> FluentLiveData<T> of(LiveData<T> liveData) {
        Objects.requireNonNull(liveData, "liveData is null");
        return new FluentLiveData<>(liveData);
    }

    public static <T> FluentLiveData<T> just(T value) {
        // Because the MutableLiveData starts with a value, observers receive it as soon as they
        // attach.
        return new FluentLiveData<>(new MutableLiveData<>(value));
    }

    @Override
    public LiveData<T> get() {
        return mData;
    }
    // endregion

    // region Transforming operators
    public FluentLiveData<T> startWith(T value) {
        final MediatorLiveData<T> mediatorLiveData = new MediatorLiveData<>();
        // The value is set before the source is added, so it is visible at once, and the source's
        // first dispatch replaces it.
        mediatorLiveData.setValue(value);
        mediatorLiveData.addSource(mData, mediatorLiveData::setValue);
        return new FluentLiveData<>(mediatorLiveData);
    }

    public <R> FluentLiveData<R> map(Function<T, R> mapper) {
        return new FluentLiveData<>(Transformations.map(mData, mapper));
    }

    /**
     * Filter value by predicate. Values that do not match the predicate are not emitted.
     *
     * @param predicate filter condition
     * @return {@link LiveData} with filtered values
     */
    public FluentLiveData<T> filter(Predicate<T> predicate) {
        final MediatorLiveData<T> mediatorLiveData = new MediatorLiveData<>();
        // A rejected value is dropped without clearing anything, so the mediator keeps showing the
        // last accepted value.
        mediatorLiveData.addSource(mData, it -> {
            if (predicate.test(it)) {
                mediatorLiveData.setValue(it);
            }
        });
        return new FluentLiveData<>(mediatorLiveData);
    }

    public <R> FluentLiveData<R> switchMap(Function<T, LiveData<R>> mapper) {
        return new FluentLiveData<>(Transformations.switchMap(mData, mapper));
    }

    public FluentLiveData<T> distinctUntilChanged() {
        return new FluentLiveData<>(Transformations.distinctUntilChanged(mData));
    }

    /**
     * Combine the latest values from two {@link LiveData} whenever either of them emits a value,
     * once both have emitted at least once.
     *
     * @param other    the other {@link LiveData}
     * @param combiner function to combine values from both sources
     * @param <I>      type of emitted value from the other {@link LiveData LiveData &lt;I&gt;}
     * @param <R>      resulting type of {@link LiveData}
     * @return new {@link LiveData} with combined values
     */
    public <I, R> FluentLiveData<R> combineLatest(FluentLiveData<I> other, BiFunction<T, I, R> combiner) {
        Objects.requireNonNull(other, "other is null");
        Objects.requireNonNull(combiner, "combiner is null");
        // A set flag is used instead of a null check, so a source that emits null still counts as
        // having emitted. For example, this source emits 1 and nothing is emitted yet; other emits
        // "a" and combiner(1, "a") is emitted; this source emits 2 and combiner(2, "a") is
        // emitted.
        final ReSettableProperty<T> propT = new ReSettableProperty<>();
        final ReSettableProperty<I> propI = new ReSettableProperty<>();
        final MediatorLiveData<R> combined = new MediatorLiveData<>();
        combined.addSource(mData, it -> {
            propT.set(it);
            if (propT.isSet() && propI.isSet()) {
                combined.setValue(combiner.apply(propT.get(), propI.get()));
            }
        });
        combined.addSource(other.mData, it -> {
            propI.set(it);
            if (propT.isSet() && propI.isSet()) {
                combined.setValue(combiner.apply(propT.get(), propI.get()));
            }
        });
        return new FluentLiveData<>(combined);
    }

    public FluentLiveData<T> merge(LiveData<T> other) {
        final MediatorLiveData<T> merged = new MediatorLiveData<>();
        // Either source simply overwrites the mediator's value, so the merged value is whichever
        // source dispatched most recently.
        merged.addSource(mData, merged::setValue);
        merged.addSource(other, merged::setValue);
        return new FluentLiveData<>(merged);
    }
    // endregion

    // region Filtering operators
    public FluentLiveData<T> first() {
        return take(1);
    }

    public FluentLiveData<T> take(int count) {
        // The counter is shared by every value this mediator sees. With take(2) and the values a,
        // b, c, the count goes 2 to 1 to 0, so a and b pass and c is dropped. take(0) passes
        // nothing.
        final AtomicInteger countDown = new AtomicInteger(count);
        return filter(it -> {
            if (countDown.get() == 0) return false;
            else {
                countDown.getAndDecrement();
                return true;
            }
        });
    }

    /**
     * Emits an element at the specified index from the {@link LiveData source}. Nothing is
     * emitted if the source {@link LiveData LiveData&lt;T&gt;} contains fewer elements.
     *
     * @param pos index starting with 0
     * @return {@link LiveData LiveData&lt;T&gt;} emitting element at the index
     */
    public FluentLiveData<T> elementAt(int pos) {
        // skip drops the first pos values and first then lets exactly one more through. With
        // elementAt(2) and the values a, b, c, d, only c is emitted.
        return skip(pos).first();
    }

    public FluentLiveData<T> skip(int count) {
        // skip(0) starts at zero, so every value passes.
        final AtomicInteger countDown = new AtomicInteger(count);
        return filter(it -> {
            if (countDown.get() == 0) return true;
            else {
                countDown.getAndDecrement();
                return false;
            }
        });
    }

    public FluentLiveData<T> distinct() {
        // Equality follows equals and hashCode. The set only grows, so it holds every distinct
        // value for as long as this LiveData lives.
        final Set<T> seen = new HashSet<>();
        return filter(it -> {
            if (seen.contains(it)) return false;
            else {
                seen.add(it);
                return true;
            }
        });
    }

    public FluentLiveData<T> find(Predicate<T> predicate) {
        // Only the first value that matches the predicate is emitted, and later matches are
        // blocked by first.
        return filter(predicate).first();
    }

    public FluentLiveData<T> skipWhile(Predicate<T> predicate) {
        // Once the predicate fails, the flag stays true. With the predicate x < 3 and the values
        // 1, 2, 5, 1, the first 1 and the 2 are dropped, and 5 and the last 1 are emitted.
        final AtomicBoolean skip = new AtomicBoolean(false);
        final MediatorLiveData<T> localMediatorLiveData = new MediatorLiveData<>();
        localMediatorLiveData.addSource(mData, it -> {
            if (!predicate.test(it)) skip.set(true);
            if (skip.get()) {
                localMediatorLiveData.setValue(it);
            }
        });
        return new FluentLiveData<>(localMediatorLiveData);
    }

    public FluentLiveData<T> takeWhile(Predicate<T> predicate) {
        // The failing value itself is not emitted, and the flag is never reset, so no later value
        // passes even if it matches.
        final AtomicBoolean take = new AtomicBoolean(true);
        final MediatorLiveData<T> localMediatorLiveData = new MediatorLiveData<>();
        localMediatorLiveData.addSource(mData, it -> {
            if (!predicate.test(it)) take.set(false);
            if (take.get()) {
                localMediatorLiveData.setValue(it);
            }
        });
        return new FluentLiveData<>(localMediatorLiveData);
    }

    public FluentLiveData<T> skipUntil(LiveData<T> other) {
        // Any dispatch from other opens the gate, whatever its value. This includes the value it
        // already holds when the mediator becomes active.
        final AtomicBoolean skip = new AtomicBoolean(false);
        final MediatorLiveData<T> localMediatorLiveData = new MediatorLiveData<>();
        localMediatorLiveData.addSource(mData, it -> {
            if (skip.get()) {
                localMediatorLiveData.setValue(it);
            }
        });
        localMediatorLiveData.addSource(other, it -> skip.set(true));
        return new FluentLiveData<>(localMediatorLiveData);
    }

    public FluentLiveData<T> takeUntil(LiveData<T> other) {
        final AtomicBoolean take = new AtomicBoolean(true);
        final MediatorLiveData<T> localMediatorLiveData = new MediatorLiveData<>();
        localMediatorLiveData.addSource(mData, it -> {
            if (take.get()) {
                localMediatorLiveData.setValue(it);
            }
        });
        // After other dispatches anything, source values keep arriving but are ignored.
        localMediatorLiveData.addSource(other, it -> take.set(false));
        return new FluentLiveData<>(localMediatorLiveData);
    }
    // endregion

    // region Math / Aggregate operators
    public FluentLiveData<T> scan(T initialValue, BiFunction<T, T, T> accumulator) {
        final MediatorLiveData<T> scanned = new MediatorLiveData<>();
        // The accumulator receives the new value first and the previous result second. Starting
        // from 0 with (v, acc) -> v + acc, the values 1 and 2 emit 0, then 1, then 3.
        scanned.setValue(initialValue);
        scanned.addSource(mData, it -> {
            final T prev = scanned.getValue();
            scanned.setValue(accumulator.apply(it, prev));
        });
        return new FluentLiveData<>(scanned);
    }
    // endregion

    private static final class ReSettableProperty<Q> {
        private boolean mIsSet = false;
        private Q mValue = null;

        public synchronized void set(Q value) {
            mIsSet = true;
            mValue = value;
        }

        @SuppressWarnings("unused")
        public synchronized void reset() {
            mIsSet = false;
            mValue = null;
        }

        public synchronized boolean isSet() {
            return mIsSet;
        }

        public synchronized Q get() {
            return mValue;
        }
    }

    /**
     * A source value that matches notChanged is replaced by the latest filler value, if the filler
     * has emitted one. Any other source value is emitted as is, and the filler is then held back
     * until a matching source value arrives. The flag starts true, so filler values pass straight
     * through before the source emits. For example, the filler emits F and F is emitted; the
     * source emits X (not matching) and X is emitted; the filler emits G, which is stored but not
     * emitted; the source emits a matching value and G is emitted.
     */
    public FluentLiveData<T> fill(LiveData<T> filler, Predicate<T> notChanged) {
        final ReSettableProperty<T> prevValue = new ReSettableProperty<>();
        final AtomicBoolean notChangedValue = new AtomicBoolean(true);
        final MediatorLiveData<T> filled = new MediatorLiveData<>();
        filled.addSource(mData, it -> {
            if (notChanged.test(it)) {
                notChangedValue.set(true);
                if (prevValue.isSet())
                    filled.setValue(prevValue.get());
            } else {
                notChangedValue.set(false);
                filled.setValue(it);
            }
        });
        filled.addSource(filler, it -> {
            prevValue.set(it);
            if (notChangedValue.get())
                filled.setValue(it);
        });
        return new FluentLiveData<>(filled);
    }

}
