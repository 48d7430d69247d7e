package cz.dorvezo.util;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.util.function.Consumer;

/**
 * Live data holding a mutable value that is changed in place; observers are told after every change.
 * May be changed from any thread (observers are called on the main thread).
 */
public class InternalLiveData<T> extends MutableLiveData<T> {

    public InternalLiveData(T value) {
        super(value);
    }

    public void updateValue(Consumer<T> update) {
        T value = getValue();
        synchronized (this) {
            update.accept(value);
        }
        publish(value);
    }

    public void notifyObservers() {
        publish(getValue());
    }

    private void publish(T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value);
        else postValue(value);
    }
}
