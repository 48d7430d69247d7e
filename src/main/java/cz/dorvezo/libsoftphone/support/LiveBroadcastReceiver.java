package cz.dorvezo.libsoftphone.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import cz.dorvezo.commons.livedata.FluentLiveData;

import java.util.Objects;
import java.util.function.Function;

/**
 * Live data feed of {@link Intent}s received by registering a {@link BroadcastReceiver}.  Active
 * only while the live data is active.
 */
@SuppressWarnings("WeakerAccess")
public class LiveBroadcastReceiver extends LiveData<Intent> {

    private final Context mContext;
    private final IntentFilter mIntentFilter;
    private final BroadcastReceiver mReceiver;

    /**
     * @param context application context
     * @param intentFilter intent filter for the {@link BroadcastReceiver}.
     * @param loader the loader for data coming to the returned live data.
     * @param <T> the type of desired live data.
     * @return live data with data loaded by {@code loader} upon a broadcast intent received by a
     * broadcast receiver setup with a {@code intentFilter}.
     */
    public static <T> LiveData<T> withLoader(Context context, IntentFilter intentFilter,
                                             Function<Intent, T> loader) {
        Objects.requireNonNull(context, "context is null");
        Objects.requireNonNull(intentFilter, "intentFilter is null");
        Objects.requireNonNull(loader, "loader is null");

        return FluentLiveData.of(new LiveBroadcastReceiver(context, intentFilter))
                .map(loader::apply)
                .startWith(loader.apply(null))
                .get();
    }

    public LiveBroadcastReceiver(Context context, IntentFilter intentFilter) {
        mContext = context.getApplicationContext();
        mIntentFilter = intentFilter;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postValue(intent);
            }
        };
    }

    @Override
    protected void onActive() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mContext.registerReceiver(mReceiver, mIntentFilter);
        } else {
            mContext.registerReceiver(
                    mReceiver,
                    mIntentFilter,
                    /* broadcastPermission */ null,
                    new Handler(Looper.myLooper())
            );
        }
    }

    @Override
    protected void onInactive() {
        mContext.unregisterReceiver(mReceiver);
    }
}
