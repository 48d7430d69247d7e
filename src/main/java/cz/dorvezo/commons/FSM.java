package cz.dorvezo.commons;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Objects;
import java.util.Set;

/**
 * A state of a finite state machine driven by {@link LiveData} transitions.
 */
public interface FSM {

    /**
     * Creates live data holding the current state, starting at {@code initialState}
     * and following {@code transitions} until one of {@code terminalStates} is reached.
     */
    static <T extends FSM> LiveData<T> of(LifecycleOwner owner, Set<LiveState<T>> transitions, T initialState, Set<T> terminalStates) {
        Objects.requireNonNull(owner, "owner is null");
        Objects.requireNonNull(transitions, "transitions are null");
        Objects.requireNonNull(initialState, "initial state is null");
        Objects.requireNonNull(terminalStates, "terminal states are null");
        MutableLiveData<T> liveState = new MutableLiveData<T>(initialState);

        attach(liveState, owner, transitions, initialState, terminalStates);

        return liveState;
    }

    static <T extends FSM> void attach(MutableLiveData<T> liveCurrentState, LifecycleOwner owner, Set<LiveState<T>> transitions, T currentState, Set<T> terminalStates) {
        // Find an appropriate transition to subscribe to
        for (LiveState<T> handle : transitions) {
            // If the state of the handle equals to the current state subscribe to it
            if (!Objects.equals(handle.getState(), currentState)) {
                continue;
            }
            LiveData<T> liveData = handle.getLiveData();
            Observer<T> observer = new Observer<T>() {
                @Override
                public void onChanged(T next) {
                    // If the next state is equal to the current state --> ignore
                    if (Objects.equals(currentState, next)) {
                        return;
                    }
                    liveData.removeObserver(this);
                    // Transition to the next state
                    liveCurrentState.postValue(next);
                    // If the next state is terminal state, do not subscribe
                    if (terminalStates.contains(next)) {
                        return;
                    }
                    // Otherwise, attach to the next live state
                    attach(liveCurrentState, owner, transitions, next, terminalStates);
                }
            };
            liveData.observe(owner, observer);
            break;
        }
    }

    /**
     * A state paired with live data emitting the states that follow it.
     */
    interface LiveState<T extends FSM> {
        LiveData<T> getLiveData();

        T getState();

        static <T extends FSM> LiveState<T> of(T state, LiveData<T> liveData) {
            Objects.requireNonNull(state, "state is null");
            Objects.requireNonNull(liveData, "liveData are null");

            return new LiveState<T>() {
                @Override
                public T getState() {
                    return state;
                }

                @Override
                public LiveData<T> getLiveData() {
                    return liveData;
                }
            };
        }
    }

    /**
     * A {@link LiveState} whose following states can be emitted directly.
     */
    interface MutableLiveState<T extends FSM> extends LiveState<T> {
        MutableLiveData<T> getLiveData();

        /**
         * @see androidx.lifecycle.MutableLiveData#postValue(Object)
         */
        void postValue(T state);

        /**
         * @see androidx.lifecycle.MutableLiveData#setValue(Object)
         */
        void setValue(T state);

        static <T extends FSM> MutableLiveState<T> of(T state) {
            Objects.requireNonNull(state, "state is null");

            // Create a mutable live data
            MutableLiveData<T> liveData = new MutableLiveData<T>(state);
            // Wrap and return it as instance of anonymous MutableLiveState class
            return new MutableLiveState<T>() {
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
}
