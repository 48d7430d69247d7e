package cz.dorvezo;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.impl.WorkManagerImpl;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Resetter;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * The app's host (README "Start the app"): the Launcher and every test run with it. Robolectric makes the
 * application; then the host does what Android does at process start and creates each provider of the app's manifest
 * (the libraries' start-up providers among them). The JVM keeps the libraries' singletons and the stand-ins' shadows
 * from one test's app to the next, where a device would start a new process: after each test the host resets them.
 */
public class AppHostRunner extends RobolectricTestRunner {
    /** The app's activities that are started (on screen or behind it), as the system's activity manager knows them. */
    static final List<Activity> STARTED = new ArrayList<>();
    /**
     * The activities between onResume and onPause.
     */
    static final List<Activity> RESUMED = new ArrayList<>();

    public AppHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Runs beforeTest and afterTest around every test of this runner.
        return ProcessStart.class;
    }

    public static class ProcessStart extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Application app = RuntimeEnvironment.getApplication();
            // Registered before any provider or activity is created, so every start and stop of
            // this test's app is tracked.
            app.registerActivityLifecycleCallbacks(new Started());
            try {
                ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
                // Higher initOrder first.
                Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder); // as Android installs them
                for (ProviderInfo provider : providers) {
                    // Creating the provider with its manifest info gives it the authority and
                    // meta-data the manifest declares.
                    Robolectric.buildContentProvider(load(provider.name).asSubclass(ContentProvider.class)).create(provider);
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void afterTest(Method method) {
            // The next test's app starts with no activities.
            STARTED.clear();
            RESUMED.clear();
            for (Class<?> config : ConfigurationRegistry.get(Config.class).shadows()) { // Robolectric resets only its own
                // The registry holds classes of the test's loader. The reset has to reach the
                // static state of the copy that the app actually ran with.
                Class<?> shadow = load(config.getName()); // the sandbox's copy
                for (Method reset : shadow.getDeclaredMethods()) {
                    // Only methods marked @Resetter are called, statically and without arguments.
                    if (reset.isAnnotationPresent(Resetter.class)) ReflectionHelpers.callStaticMethod(shadow, reset.getName());
                }
            }
            WorkManagerImpl work = WorkManagerImpl.getInstance();
            // Waits at most 100 × 20 ms = 2 s, then stops both executors whatever is left. Closing
            // the database lets the next test's WorkManager open its own.
            if (work != null) { // its running and queued tasks end first (the process would have run them)
                ThreadPoolExecutor tasks = (ThreadPoolExecutor) work.getConfiguration().getTaskExecutor();
                for (int i = 0; i < 100 && (tasks.getActiveCount() > 0
                        || work.getWorkTaskExecutor().getBackgroundExecutor().hasPendingTasks()); i++) {
                    LockSupport.parkNanos(20_000_000);
                }
                tasks.shutdownNow();
                ((ExecutorService) work.getConfiguration().getExecutor()).shutdownNow();
                work.getWorkDatabase().close();
            }
            // Clearing these singletons makes the next test's start-up providers initialize again
            // instead of finding the last app's instances.
            WorkManagerImpl.setDelegate(null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
            ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
            // The static instance field is found by its type, not its name.
            for (Field field : MlKitContext.class.getDeclaredFields()) { // its obfuscated instance
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == MlKitContext.class) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
            // This singleton outlives the test. A new registry, zero counters and pause and stop
            // marked as sent match a freshly started process.
            ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            ReflectionHelpers.setField(process, "mRegistry", new LifecycleRegistry(process));
            ReflectionHelpers.setField(process, "mStartedCounter", 0);
            ReflectionHelpers.setField(process, "mResumedCounter", 0);
            ReflectionHelpers.setField(process, "mPauseSent", true);
            ReflectionHelpers.setField(process, "mStopSent", true);
            // Cleared so the dispatcher sets itself up again for the next test's application.
            ReflectionHelpers.<AtomicBoolean>getStaticField(load("androidx.lifecycle.LifecycleDispatcher"), "sInitialized").set(false);
            // Robolectric's own teardown runs last, after the app's background work has stopped.
            super.afterTest(method);
        }
    }

    private static Class<?> load(String name) {
        try {
            // Class.forName uses this class's loader, which in the sandbox is the instrumented
            // one.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps STARTED and RESUMED as the activity manager would: added on start or resume, removed
     * on stop, pause or destroy.
     */
    private static class Started implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) { STARTED.add(activity); }
        public void onActivityStopped(Activity activity) { STARTED.remove(activity); }
        public void onActivityCreated(Activity activity, Bundle state) { }
        public void onActivityResumed(Activity activity) { RESUMED.add(activity); }
        public void onActivityPaused(Activity activity) { RESUMED.remove(activity); }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) {
            STARTED.remove(activity);
            RESUMED.remove(activity);
        }
    }
}
