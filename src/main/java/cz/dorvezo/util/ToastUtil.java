/*
 * Shows short or long toasts from text, a resource, or a formatted resource. Every overload ends
 * in show, which skips null or empty text. It shows the toast at once on the main thread, or posts
 * it to AndroidUtil.handler from other threads.
 */
package cz.dorvezo.util;

import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Shows toasts from any thread (they are posted to the main thread).
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void shortToast(@StringRes int resId) {
        show(AndroidUtil.getResources().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void shortToast(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void longToast(@StringRes int resId) {
        show(AndroidUtil.getResources().getString(resId), Toast.LENGTH_LONG);
    }

    public static void longToast(@StringRes int resId, Object... formatArgs) {
        show(AndroidUtil.getResources().getString(resId, formatArgs), Toast.LENGTH_LONG);
    }

    public static void longToast(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(CharSequence text, int duration) {
        // An empty resource string therefore produces no toast at all.
        if (text == null || text.length() == 0) return;
        // Resource strings are already resolved on the calling thread; only the toast itself is
        // deferred.
        Runnable task = () -> Toast.makeText(AndroidUtil.getContext(), text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else AndroidUtil.handler.post(task);
    }
}
