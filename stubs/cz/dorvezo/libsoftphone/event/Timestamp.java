// Stand-in for the libsoftphone engine's Java API: a point in time of the event history.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * A point in time: seconds since the epoch, with the fraction of the second.
 */
public final class Timestamp {
    private final long mMilliseconds;

    public Timestamp(double seconds) {
        mMilliseconds = Math.round(seconds * 1000);
    }

    @NonNull
    public static Timestamp fromMilliseconds(long milliseconds) {
        return new Timestamp(milliseconds / 1000.0);
    }

    @NonNull
    public static Timestamp fromDate(@NonNull Date date) {
        return fromMilliseconds(date.getTime());
    }

    public double getValue() {
        return mMilliseconds / 1000.0;
    }

    public long toMilliseconds() {
        return mMilliseconds;
    }

    @NonNull
    public Date toDate() {
        return new Date(mMilliseconds);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && ((Timestamp) other).mMilliseconds == mMilliseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mMilliseconds);
    }

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(mMilliseconds);
    }
}
