package cz.dorvezo.event;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects events arriving in quick succession and publishes them as one aggregate: an aggregate is
 * published {@value #BATCH_DELAY_MS} ms after the first event of a batch, once the aggregator is ready.
 *
 * @param <E> the type of the single events
 * @param <A> the type of the aggregate
 */
public abstract class EventAggregator<E, A> {
    public static final long BATCH_DELAY_MS = 300;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<A> mAggregates = new MutableLiveData<>();
    private final List<E> mPending = new ArrayList<>();
    private boolean mFlushScheduled;

    private final Runnable mFlush = this::flush;

    public void onNewEvent(E event) {
        synchronized (mPending) {
            mPending.add(event);
            if (mFlushScheduled) {
                return;
            }
            mFlushScheduled = true;
        }
        mHandler.postDelayed(mFlush, BATCH_DELAY_MS);
    }

    public LiveData<A> getAggregates() {
        return mAggregates;
    }

    public abstract boolean isReady();

    public abstract A aggregate(Collection<E> eventList);

    private void flush() {
        if (!isReady()) {
            mHandler.postDelayed(mFlush, BATCH_DELAY_MS);
            return;
        }
        final List<E> batch;
        synchronized (mPending) {
            batch = new ArrayList<>(mPending);
            mPending.clear();
            mFlushScheduled = false;
        }
        if (!batch.isEmpty()) {
            mAggregates.setValue(aggregate(batch));
        }
    }
}
