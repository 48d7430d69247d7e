package cz.dorvezo.softphone.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * Throttles notifications of events coming in bursts. A notification is done at once when the previous one
 * is older than the current timeout; otherwise the latest event waits until the timeout passes. After
 * {@code notificationsPerLevel} notifications the next, longer timeout applies; a pause longer than the
 * longest timeout starts again with the first one.
 */
public abstract class NotifyTimeOutFilter {
    private final int[] mTimeouts;
    private final int mNotificationsPerLevel;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mLevel;
    private int mCount;
    private long mLastNotification = -1;
    private Event mPending;

    private final Runnable mDeliverPending = () -> {
        final Event event = mPending;
        mPending = null;
        if (event != null) {
            notifyNow(event, SystemClock.elapsedRealtime());
        }
    };

    public NotifyTimeOutFilter(int[] timeouts, int notificationsPerLevel) {
        mTimeouts = timeouts;
        mNotificationsPerLevel = notificationsPerLevel;
    }

    public abstract void doNotification(Event event);

    public void onIncomingNotification(Event event) {
        final long now = SystemClock.elapsedRealtime();
        if (mLastNotification < 0 || now - mLastNotification >= mTimeouts[mTimeouts.length - 1]) {
            mLevel = 0;
            mCount = 0;
        }
        final long wait = mLastNotification < 0 ? 0 : mLastNotification + mTimeouts[mLevel] - now;
        if (wait <= 0 && mPending == null) {
            notifyNow(event, now);
            return;
        }
        final boolean scheduled = mPending != null;
        mPending = event;
        if (!scheduled) {
            mHandler.postDelayed(mDeliverPending, Math.max(wait, 0));
        }
    }

    private void notifyNow(Event event, long now) {
        mLastNotification = now;
        if (++mCount >= mNotificationsPerLevel && mLevel < mTimeouts.length - 1) {
            mLevel++;
            mCount = 0;
        }
        doNotification(event);
    }
}
