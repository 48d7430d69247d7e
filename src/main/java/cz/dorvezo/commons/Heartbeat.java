package cz.dorvezo.commons;

import android.os.Handler;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * Calls provided {@link Ticker} with periodical interval.
 */
public class Heartbeat {
    
    private final Handler mHandler;

    private final Duration mPeriod;

    private final Duration mOffset;

    private final Ticker mTicker;

    private boolean mIsRunning = false;

    /**
     * Kept as a single instance so that removeCallbacks in stop() matches exactly the runnable
     * that was posted.
     */
    private final Runnable mRunnable = this::run;

    /**
     * Creates a {@link Heartbeat} instance with a specific {@code handler}, {@code ticker}, and {@code period}.
     * 
     * @param handler
     *            that will execute {@code ticker} after the specified {@code period}.
     * @param ticker
     *            that will be executed by specified {@code handler}.
     * @param period
     *            that says after how much time {@code ticker} should be executed.
     */
    public Heartbeat(Handler handler, Ticker ticker, Duration period) {
        this(handler, ticker, period, Duration.of(5, ChronoUnit.SECONDS));
    }

    /**
     * A general constructor.
     * 
     * @param handler
     *            that will execute {@code ticker} after the specified {@code period} plus {@code offset}.
     * @param ticker
     *            that will be executed by specified {@code handler}.
     * @param period
     *            that says after how much time {@code ticker} should be executed.
     * @param offset
     *            that will be added to {@code period}.
     */
    public Heartbeat(Handler handler, Ticker ticker, Duration period, Duration offset) {
        mTicker = ticker;
        mHandler = handler;
        mPeriod = period;
        mOffset = offset;
    }

    /**
     * Starts the periodical calls to {@link #mTicker}.
     */
    public synchronized void start() {
        if (mIsRunning) {
            return; // Has been started already!
        }
        mIsRunning = true;
        // The first tick waits period plus offset, and later ones wait only period. With the
        // default 5 second offset and a 30 second period, ticks come at about 35, 65 and 95
        // seconds.
        dispatch(mPeriod.plus(mOffset));
    }

    /**
     * Stops the periodical calls to {@link #mTicker}.
     */
    public synchronized void stop() {
        if (!mIsRunning) {
            return; // Has been stopped already!
        }
        mIsRunning = false;
        mHandler.removeCallbacks(mRunnable);
    }

    private void run() {
        synchronized (this) {
            // Check if we have been stopped in the meantime;
            // that might happen when the handler scheduled the dispatch
            // before the call to #stop() got dispatched.
            if (!mIsRunning) {
                return;
            }
        }

        // The ticker runs outside the lock so stop() never waits for a tick. If stop() lands
        // during a tick, the next post still happens, but run() then returns at the running check.
        if (!mTicker.onTick()) {
            synchronized (this) {
                // A later start() resumes the ticks.
                mIsRunning = false; // Stop the heartbeat only if the main listener mTicker returned false
            }
            return;
        }

        // Rescheduled only after onTick returns, so each interval counts from the end of the
        // previous tick and slow ticks push later ones back.
        dispatch(mPeriod);
    }

    private void dispatch(Duration period) {
        mHandler.postDelayed(mRunnable, period.toMillis());
    }

    /**
     * A functional interface for receiving {@link Heartbeat} ticks.
     */
    @FunctionalInterface
    public interface Ticker {

        /**
         * Called by {@link Heartbeat} instance to notify that a tick has occurred.
         * 
         * @return {@code false} to stop the {@link Heartbeat} running, {@code true} to keep it running.
         */
        boolean onTick();
    }
}
