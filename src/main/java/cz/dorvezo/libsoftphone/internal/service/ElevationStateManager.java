/*
 * Moves the process through Initialized, Starting, Running and Stopping by asking
 * PrivilegedManager for an ElevatedContext and later releasing it. start checks canStart, requests
 * the context and starts a heartbeat. The context's success callback moves the state to Running
 * and then either runs the queued tasks or honours a stop that arrived while starting. On failure
 * the state falls back to Initialized, and a retry may be left pending for the next process
 * resume. stop schedules a delayed teardown, which a later start cancels. Each state change is
 * posted to the native stateChanged as the enum ordinal, and the native heartbeat is called while
 * the state is not Initialized.
 */
package cz.dorvezo.libsoftphone.internal.service;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Heartbeat;
import cz.dorvezo.commons.util.ThreadUtil;
import cz.dorvezo.libsoftphone.internal.BatteryOptimizationUtil;
import cz.dorvezo.libsoftphone.internal.process.Privilege;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ElevationStateManager {
    private static final Log LOG = new Log(ElevationStateManager.class);
    /**
     * A stop followed by a start within this delay cancels the degradation, so the context stays
     * bound.
     */
    private static final long STOP_TIMEOUT_MS = 2000L;

    private static final Object sInstanceMutex = new Object();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ElevationStateManager sInstance;

    private final Handler mHandler;
    private final PrivilegedManager mPrivilegedManager;

    /**
     * Holds tasks from runWhenElevated that arrive while not Running. Teardown does not clear
     * them, so they wait for a later successful start.
     */
    private final List<Runnable> mPendingTasks = new ArrayList<>();

    private final Heartbeat mHeartbeat;

    /**
     * Set only once the teardown is actually scheduled on the handler.
     */
    private boolean mIsTeardownActive = false;
    /**
     * Set when a start fails; the resume observer uses it to retry.
     */
    private boolean mStartIsPending = false;
    /**
     * Records a stop that arrived during Starting, for the context callbacks to act on.
     */
    private boolean mStopIsPending = false;
    @Nullable private ElevatedContext mElevatedContext = null;
    private State mState = State.Initialized;
    /**
     * Instant.MIN means no temporary allowance, because canStart only passes while this is after
     * now.
     */
    private Instant mTemporarilyAllowedUntil = Instant.MIN;

    /**
     * Runs on the handler after STOP_TIMEOUT_MS. It posts both Stopping and Initialized, in that
     * order, and returns to Initialized right after releasing the context without waiting for any
     * callback.
     */
    private final Runnable teardown = () -> {
        synchronized (this) {
            if (getState() != State.Running) {
                LOG.warning("Trying to degrade degraded process");
                return;
            }
            setState(State.Stopping);
            requestStop();
            mIsTeardownActive = false;
            LOG.info("Process degraded");
            setState(State.Initialized);
        }
    };

    @VisibleForTesting
    public ElevationStateManager(Handler handler, PrivilegedManager privilegedManager, LifecycleOwner processLifecycleOwner) {
        mHandler = handler;
        mPrivilegedManager = privilegedManager;
        // tickHeartbeat is the callback; it reports false once the state is back to Initialized.
        mHeartbeat = new Heartbeat(handler,
                this::tickHeartbeat,
                Duration.of(1, ChronoUnit.SECONDS),
                Duration.of(5, ChronoUnit.SECONDS));

        // Retries a failed start when the process comes to the foreground, where canStart's
        // foreground check passes.
        processLifecycleOwner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                if (mStartIsPending) {
                    mStartIsPending = false;
                    LOG.info("Fulfilling pending request");
                    start();
                }
            }
        });
    }

    private ElevationStateManager() {
        this(AndroidUtil.handler, PrivilegedManager.getInstance(), ProcessLifecycleOwner.get());
    }

    @JNI
    public static ElevationStateManager getInstance() {
        // The unsynchronized first check avoids taking the lock once the instance exists.
        if (sInstance == null) {
            synchronized (sInstanceMutex) {
                if (sInstance == null) {
                    sInstance = new ElevationStateManager();
                }
            }
        }
        return sInstance;
    }

    @JNI
    public boolean start() {
        ThreadUtil.assertMainThread();
        try {
            // Cancelling a planned teardown first means a start during Running keeps the service,
            // then returns true below.
            stopTeardown();
            final State state = getState();
            // Starting, Running and Stopping all count as already handled and report success.
            if (state != State.Initialized) {
                LOG.debug("Ignoring start, not initialized, state: %s", state.name());
                return true;
            }
            if (!canStart()) {
                // Thrown so that refusal takes the same reset-and-retry path as a bind failure.
                throw new RuntimeException("Not privileged enough");
            }
            setState(State.Starting);
            // requestStart is false when PrivilegedManager.start yields null, which it does after
            // logging a failure in non-debug builds.
            if (!requestStart()) {
                throw new RuntimeException("Could not bind");
            }
            mHeartbeat.start();
            return true;
        } catch (Throwable e) {
            // Every failure resets to Initialized and marks the start pending, so the next resume
            // tries again.
            setState(State.Initialized);
            mStartIsPending = true;
            LOG.warning("Cannot start foreground service, reason: %s", e.toString());
            return false;
        }
    }

    @JNI
    public boolean stop() {
        ThreadUtil.assertMainThread();
        try {
            // A teardown is already scheduled; its timer is not restarted.
            if (isTeardownActive()) {
                return true;
            }
            final State state = getState();
            // This stop is applied later: onSuccess schedules a teardown, and onFailure drops the
            // pending retry.
            if (state == State.Starting) {
                mStopIsPending = true;
            }
            if (state != State.Running) {
                // Ignore, the service is not even running
                return true;
            }
            LOG.info("Planning process degradation");
            startTeardown();
            return true;
        } catch (Throwable e) {
            LOG.warning("Cannot plan process degradation, reason: %s", e.toString());
            return false;
        }
    }

    public void allowFor(Duration duration) {
        ThreadUtil.assertMainThread();
        // For a 30 s duration requested at time T, canStart passes on Android 12 and later until
        // T+30 s.
        mTemporarilyAllowedUntil = Instant.now().plus(duration);
    }

    @JNI
    public void allowUntilUTC(long seconds) {
        ThreadUtil.assertMainThread();
        // Seconds since the Unix epoch; this replaces any allowance set by allowFor.
        mTemporarilyAllowedUntil = Instant.ofEpochSecond(seconds);
    }

    /**
     * The lock is shared with teardown and dispatchPendingTasks. When Running, the task runs right
     * away on the caller's thread; otherwise it is queued.
     */
    public synchronized void runWhenElevated(Runnable task) {
        if (getState() == State.Running) {
            task.run();
        } else {
            mPendingTasks.add(task);
        }
    }


    public State getState() {
        return mState;
    }


    private void setState(State state) {
        final State pastState = mState;
        // Skipping repeats means the native side is only told of real transitions.
        if (pastState == state) {
            return;
        }
        LOG.debug("State switch from %s to %s", pastState.name(), state.name());
        mState = state;
        postStateChange(mState);
    }

    private boolean tickHeartbeat() {
        if (getState() == State.Initialized) {
            return false;
        }
        try {
            heartbeat();
        } catch (UnsatisfiedLinkError ignored) {
            // The native heartbeat is not available on this platform
        }
        // UnsatisfiedLinkError is swallowed so the heartbeat keeps ticking without the native
        // library.
        return true;
    }

    private void postStateChange(State state) {
        // The code is taken before posting, so later state changes cannot alter it. Native code
        // receives 0 for Initialized through 3 for Running.
        final int code = state.ordinal();
        mHandler.post(() -> {
            try {
                stateChanged(code);
            } catch (UnsatisfiedLinkError ignored) {
                // The native callback is not available on this platform
            }
        });
    }

    private void dispatchPendingTasks() {
        final List<Runnable> tasks;
        synchronized (this) {
            // Copying and clearing under the lock puts each task added concurrently into exactly
            // one batch.
            tasks = new ArrayList<>(mPendingTasks);
            mPendingTasks.clear();
        }
        if (tasks.isEmpty()) {
            return;
        }
        LOG.info("Dispatching pending requests");
        // Posting runs the tasks after onSuccess returns, on the handler thread.
        mHandler.post(() -> tasks.stream().forEach(Runnable::run));
    }

    private void startTeardown() {
        if (isTeardownActive()) {
            stopTeardown();
        }
        // If the handler refuses the post, the teardown runs at once and the teardown flag stays
        // false.
        if (!mHandler.postDelayed(teardown, STOP_TIMEOUT_MS)) {
            LOG.warning("Failed to delay teardown");
            teardown.run();
            return;
        }
        mIsTeardownActive = true;
        LOG.info("Degrading process in %d ms", STOP_TIMEOUT_MS);
    }

    private boolean isTeardownActive() {
        return mIsTeardownActive;
    }

    private void stopTeardown() {
        if (!isTeardownActive()) {
            return;
        }
        mHandler.removeCallbacks(teardown);
        mIsTeardownActive = false;
        LOG.info("Planned process degradation aborted");
    }

    private boolean requestStart() {
        LOG.info("Requesting process elevation");
        // The callbacks below are driven by the ElevatedContext.
        mElevatedContext = mPrivilegedManager.start(() ->
                new ElevatedContext(new ElevationStateChanged() {
                    @Override
                    public void onSuccess() {
                        final State state = getState();
                        // Ignores callbacks that arrive when no start is in flight, for example
                        // after a reset.
                        if (state != State.Starting) {
                            LOG.error("Unexpected state %s", state.name());
                            return;
                        }
                        setState(State.Running);
                        // The queued tasks are not dispatched here, so they stay queued for a
                        // later start.
                        if (mStopIsPending) {
                            mStopIsPending = false;
                            startTeardown();
                            return;
                        }
                        LOG.info("Process elevated");
                        dispatchPendingTasks();
                    }

                    @Override
                    public void onFailure(EnumSet<Privilege> privileges, Throwable reason) {
                        final State state = getState();
                        if (state != State.Starting) {
                            LOG.error("Unexpected state %s", state.name());
                            return;
                        }
                        mStartIsPending = !mStopIsPending; // a stop while starting also drops the retry
                        mStopIsPending = false;
                        // Without an earlier stop, the resume observer will retry.
                        setState(State.Initialized);
                        LOG.warning("Failed to initialize context");
                    }
                }));
        return mElevatedContext != null;
    }

    private void requestStop() {
        LOG.info("Requesting process degradation");
        mPrivilegedManager.stop(mElevatedContext);
        mElevatedContext = null;
    }

    @JNI
    public boolean canStart() {
        // Older Android versions impose no check here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        // If we are already running, then we can 100% start again.
        if (getState() == State.Running) {
            return true;
        }

        if (mTemporarilyAllowedUntil.isAfter(Instant.now())) {
            return true;
        }

        // The user has explicitly exempted the app from battery optimizations.
        if (BatteryOptimizationUtil.isIgnoring()) {
            return true;
        }

        // Otherwise starting is allowed only while the process is in the foreground or runs a foreground service.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        // Lower importance values mean more important. FOREGROUND (100) and FOREGROUND_SERVICE
        // (125) pass, while visible or cached processes fail.
        final boolean isInForeground = myProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        return isInForeground;
    }

    @JNI
    private native void stateChanged(int state);

    @JNI
    private native void heartbeat();

    public enum State {
        /**
         * Native code receives these ordinals, so reordering the constants changes the codes it
         * gets.
         */
        Initialized, Stopping, Starting, Running
    }
}
