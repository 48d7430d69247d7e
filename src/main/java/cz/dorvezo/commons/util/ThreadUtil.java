package cz.dorvezo.commons.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Thread helpers
 */
public final class ThreadUtil {
    private ThreadUtil() {
        // no-op
    }

    /**
     * Looper thread check.
     *
     * @return true if current thread is looper thread
     */
    public static boolean checkLooperExists() {
        return Looper.myLooper() != null;
    }

    /**
     * Main thread check.
     *
     * @return true if current thread is main thread
     */
    public static boolean checkMainThread() {
        return checkLooperExists() && Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Assert that {@link #checkLooperExists()} returns true.
     */
    public static void assertLooperExists() {
        if (!checkLooperExists()) throw new IllegalStateException("Calling thread is not associated with Looper");
    }

    /**
     * Assert that {@link #checkMainThread()} returns true.
     */
    public static void assertMainThread() {
        if (!checkMainThread()) throw new IllegalStateException("Not on main thread");
    }

    /**
     * Info about where you are.
     *
     * @return info about this stack frame
     */
    public static StackTraceElement getMe() {
        return getCurrentStackTrace(1).get(0);
    }

    /**
     * Info about where your caller is.
     *
     * @return info about caller stack frame
     */
    public static StackTraceElement getParent() {
        return getCurrentStackTrace(2).get(0);
    }

    /**
     * The current stack trace. Current method is omitted.
     *
     * @return stack trace list with current method omitted
     */
    public static List<StackTraceElement> getCurrentStackTrace() {
        return getCurrentStackTrace(1);
    }

    /**
     * The current stack trace. {@code offset} outer methods are omitted, while
     * current method is always omitted.
     *
     * @param offset number of outer methods from where you invoke this method to be omitted.
     *               If you invoke this method from your method, parameter must be 0. If you
     *               invoke this method from some method outside your method (e.g. constructor
     *               called inside your method), parameter must be increased by one, etc.
     * @return stack trace list with requested number of methods omitted
     */
    public static List<StackTraceElement> getCurrentStackTrace(int offset) {
        final List<StackTraceElement> stackTrace = Arrays.asList(new Throwable().getStackTrace());
        return stackTrace.subList(offset + 1, stackTrace.size());
    }

    /**
     * Get {@link Handler} pointing to the current {@link Looper}.
     *
     * @return {@link Handler}
     */
    @SuppressWarnings("unused")
    public static Handler getCurrentHandler() {
        assertLooperExists();
        return new Handler(Looper.myLooper());
    }
}
