// Stand-in for the libsoftphone engine: tracks the app's activities and passes their lifecycle to listeners.
package cz.dorvezo.libsoftphone.support.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;

public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final Eventual<LifecycleTracker> sInstance = new Eventual<>();

    private final Application mApplication;
    private final List<Object> mListeners = new CopyOnWriteArrayList<>();
    private boolean mRunning;

    private LifecycleTracker(Application application) {
        mApplication = application;
    }

    public static final class Eventual<T> {
        private T mValue;
        private final List<Consumer<? super T>> mPending = new ArrayList<>();

        public synchronized void onValue(Consumer<? super T> consumer) {
            if (mValue == null) mPending.add(consumer);
            else consumer.accept(mValue);
        }

        synchronized void set(T value) {
            mValue = value;
            for (Consumer<? super T> consumer : mPending) consumer.accept(value);
            mPending.clear();
        }

        synchronized boolean isSet() {
            return mValue != null;
        }
    }

    public static void init(Application application) {
        // a new application object is a new process here (the host keeps the classes loaded): it gets its own tracker
        if (sInstance.isSet() && sInstance.mValue.mApplication == application) return;
        final LifecycleTracker tracker = new LifecycleTracker(application);
        tracker.run();
        sInstance.set(tracker);
    }

    public static Eventual<LifecycleTracker> getEventualInstance() {
        return sInstance;
    }

    public synchronized void run() {
        if (mRunning) return;
        mRunning = true;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public void registerLifecycleListener(Object listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterLifecycleListener(Object listener) {
        mListeners.remove(listener);
    }

    public boolean isAlreadyRegistered(Object listener) {
        return mListeners.contains(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Object l : mListeners) {
            if (l instanceof LifecycleListeners.OnActivityResumed) ((LifecycleListeners.OnActivityResumed) l).onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Object l : mListeners) {
            if (l instanceof LifecycleListeners.OnActivityPaused) ((LifecycleListeners.OnActivityPaused) l).onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Object l : mListeners) {
            if (l instanceof LifecycleListeners.OnActivityStopped) ((LifecycleListeners.OnActivityStopped) l).onActivityStopped(activity);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
