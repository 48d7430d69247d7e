package cz.dorvezo.app;

import android.os.Build;

/**
 * On Android 13 (API 33) the system may throw <code>CannotDeliverBroadcastException</code>, a class
 * which is not defined anywhere in the SDK and therefore cannot be referenced directly.
 *
 * This class wraps the default uncaught exception handler and ignores those
 * <code>CannotDeliverBroadcastException</code>s.
 */
public class Api33CannotDeliverBroadcastExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    public static void attachToThread() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.TIRAMISU)
            return;

        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultUncaughtExceptionHandler instanceof Api33CannotDeliverBroadcastExceptionHandler) {
            throw new RuntimeException("Current thread's default uncaught exception handler is already wrapped");
        }

        Thread.setDefaultUncaughtExceptionHandler(new Api33CannotDeliverBroadcastExceptionHandler(defaultUncaughtExceptionHandler));
    }

    public Api33CannotDeliverBroadcastExceptionHandler(Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
        mDefaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // the class is special and does not exist in SDK
        if ("CannotDeliverBroadcastException".equals(e.getClass().getSimpleName())) {
            return;
        }

        mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
    }
}
