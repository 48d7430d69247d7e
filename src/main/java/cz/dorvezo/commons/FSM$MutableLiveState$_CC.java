package cz.dorvezo.commons;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.Objects;

@SynthesizedClassV2(kind = 7, versionHash = "5e5398f0546d1d7afd62641edb14d82894f11ddc41bce363a0c8d0dac82c9c5a")
public final class FSM$MutableLiveState$_CC<T extends FSM> {
    public static LiveData $default$getLiveData(FSM.MutableLiveState liveState) {
        return liveState.getLiveData();
    }

    public static <T extends FSM> FSM.MutableLiveState<T> of(T state) {
        Objects.requireNonNull(state, "state is null");

        // Create a mutable live data
        MutableLiveData<T> liveData = new MutableLiveData<T>(state);
        // Wrap and return it as instance of anonymous MutableLiveState class
        return new FSM.MutableLiveState<T>() {
            @Override
            public void postValue(T next) {
                liveData.postValue(next);
            }

            @Override
            public void setValue(T next) {
                liveData.setValue(next);
            }

            @Override
            public MutableLiveData<T> getLiveData() {
                return liveData;
            }

            @Override
            public T getState() {
                return state;
            }
        };
    }
}
