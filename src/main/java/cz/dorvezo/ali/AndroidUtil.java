/*
 * Keeps one process-wide application Context, and through activity lifecycle callbacks a weak
 * reference to the most recently created or resumed Activity. Static accessors for resources,
 * system services and the main thread are built on top of them. setContext must run first; until
 * then getApplicationContext and everything built on it throw IllegalStateException. Resource
 * lookups go through getContext, which prefers the tracked activity so its theme and configuration
 * apply. System services always come from the application context. rendezvous runs work
 * synchronously on the main thread through the shared handler.
 */
package cz.dorvezo.ali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.translations.StringsHolder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Access to the Android application: its {@link Context} (bound by {@link #setContext(Context)}),
 * resources, system services and the main thread.
 */
public class AndroidUtil {
    /**
     * Bound to the main looper, so runnables posted to it execute on the main thread; rendezvous
     * relies on this.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final StringsHolder stringsHolder = new StringsHolder();

    /**
     * Volatile so readers on any thread see the latest bound context without taking the class lock
     * that setContext holds.
     */
    private static volatile Context sContext;
    /**
     * Weak so a finished activity that no callback cleared can still be garbage collected; it
     * starts empty, so getContext falls back to the application context.
     */
    private static volatile WeakReference<Activity> sActivity = new WeakReference<>(null);

    protected AndroidUtil() {
        // static helpers, may be extended by other helper classes
    }

    /**
     * Width and height in pixels captured once; they do not follow later rotations or display
     * changes.
     */
    public static final class AndroidMetrics {
        private final int mWidthPixels;
        private final int mHeightPixels;

        private AndroidMetrics(int widthPixels, int heightPixels) {
            mWidthPixels = widthPixels;
            mHeightPixels = heightPixels;
        }

        public int getMetricsWidthPixels() {
            return mWidthPixels;
        }

        public int getMetricsHeightPixels() {
            return mHeightPixels;
        }
    }

    public static synchronized void setContext(@NonNull Context context) {
        // Stores the application context when one exists; a context that already is an
        // Application, or one without an application context, is kept as given.
        final Context application = context instanceof Application || context.getApplicationContext() == null
                ? context : context.getApplicationContext();
        // Rebinding the same context returns early, so a second ActivityTracker is not registered
        // on the same application.
        if (application == sContext) return;
        sContext = application;
        // Activity tracking starts only when an Application is bound; otherwise getContext always
        // returns the stored context.
        if (application instanceof Application) {
            ((Application) application).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    public static boolean hasContext() {
        return sContext != null;
    }

    @NonNull
    public static Context getContext() {
        final Activity activity = sActivity.get();
        // The tracked activity wins so its theme and configuration apply; with none tracked, or
        // one already collected, the application context is used.
        return activity != null ? activity : getApplicationContext();
    }

    @NonNull
    public static Context getApplicationContext() {
        final Context context = sContext;
        if (context == null) throw new IllegalStateException("AndroidUtil context not bound");
        return context;
    }

    @NonNull
    public static Application getApplication() {
        // Throws ClassCastException if the bound context is not an Application, which happens when
        // setContext kept a context that has no application context.
        return (Application) getApplicationContext();
    }

    @NonNull
    public static String getApplicationId() {
        return getApplicationContext().getPackageName();
    }

    @NonNull
    public static String getApplicationName() {
        final Context context = getApplicationContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @NonNull
    public static Drawable getApplicationIcon() {
        final Context context = getApplicationContext();
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    @Nullable
    public static String getReleaseSecret() {
        final Resources resources = getResources();
        final int id = resources.getIdentifier("release_secret", "string", getApplicationId());
        // getIdentifier reports a missing resource as 0, which is turned into null here.
        return id == 0 ? null : resources.getString(id);
    }

    /**
     * Comes from getContext, so while an activity is tracked, lookups use its configuration rather
     * than the application's.
     */
    @NonNull
    public static Resources getResources() {
        return getContext().getResources();
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    @NonNull
    public static Bitmap getBitmap(@DrawableRes int id) {
        final Drawable drawable = getDrawable(id);
        if (drawable == null) throw new Resources.NotFoundException("Drawable resource " + id);
        // A bitmap drawable hands back the very bitmap it holds, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn into a new ARGB_8888 bitmap of their intrinsic size. Each side
        // is raised to at least 1 because drawables without an intrinsic size report -1, which
        // createBitmap rejects; a plain color drawable therefore becomes a 1x1 bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    public static int getDimension(@DimenRes int id) {
        // getDimensionPixelSize rounds to whole pixels and keeps a non-zero size at least one
        // pixel.
        return getResources().getDimensionPixelSize(id);
    }

    public static int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    @NonNull
    public static AndroidMetrics getAndroidMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();
        final DisplayManager displayManager = getSystemService(DisplayManager.class);
        final Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            // getRealMetrics reports the full size of the default display, including areas taken
            // by system bars; without a display manager or display, the resource metrics are
            // copied instead.
            display.getRealMetrics(metrics);
        } else {
            metrics.setTo(getResources().getDisplayMetrics());
        }
        return new AndroidMetrics(metrics.widthPixels, metrics.heightPixels);
    }

    public static Object getSystemService(@NonNull String name) {
        return getApplicationContext().getSystemService(name);
    }

    public static <T> T getSystemService(@NonNull Class<T> serviceClass) {
        // ContextCompat returns null when no service of that class is available, so callers must
        // check the result.
        return ContextCompat.getSystemService(getApplicationContext(), serviceClass);
    }

    public static TelephonyManager getTelephonyManager() {
        return getSystemService(TelephonyManager.class);
    }

    public static boolean checkPermission(@NonNull String permission) {
        return Permission.check(permission);
    }

    public static boolean checkPermission(@NonNull Permission permission) {
        return permission.isGranted();
    }

    public static boolean isCallIntegrationEnabled() {
        // True when telecom lists a phone account of this package, either self-managed or
        // call-capable.
        return hasPhoneAccount(true) || hasPhoneAccount(false);
    }

    public static boolean isSystemManagedCallIntegrationEnabled() {
        return hasPhoneAccount(false);
    }

    @SuppressLint("MissingPermission")
    private static boolean hasPhoneAccount(boolean selfManaged) {
        // Self-managed phone accounts exist only from Android O, so the query is skipped below it.
        if (selfManaged && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        final TelecomManager telecomManager = getSystemService(TelecomManager.class);
        if (telecomManager == null) return false;
        final List<PhoneAccountHandle> handles;
        try {
            handles = selfManaged ? telecomManager.getSelfManagedPhoneAccounts() : telecomManager.getCallCapablePhoneAccounts();
        } catch (SecurityException | UnsupportedOperationException e) {
            return false;
        }
        final String applicationId = getApplicationId();
        for (PhoneAccountHandle handle : handles) {
            // Accounts are matched by the package of their component, so any phone account
            // registered by this application counts.
            if (applicationId.equals(handle.getComponentName().getPackageName())) return true;
        }
        return false;
    }

    public static void rendezvous(@NonNull Runnable task) {
        // On the main thread the task runs inline, because posting it and then waiting would block
        // the main thread on itself forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final FutureTask<Void> future = new FutureTask<>(task, null);
        // The calling thread blocks in get until the main thread has run the task.
        handler.post(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the main thread", e);
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // Unchecked exceptions and errors from the task are rethrown unchanged, as if the task
            // had run on the caller's thread; any other cause is wrapped in IllegalStateException.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Keeps sActivity pointing at the current activity; setContext registers it on the bound
     * Application.
     */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // A newly created activity becomes current even before it is resumed.
            sActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Resuming makes an activity current again, for example when the user returns to an
            // older activity after another one finishes.
            sActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Clears the reference only when the destroyed activity is the tracked one, so
            // destroying a background activity does not drop the current one.
            if (sActivity.get() == activity) sActivity = new WeakReference<>(null);
        }
    }
}
