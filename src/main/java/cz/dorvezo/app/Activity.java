/*
 * Keeps a static registry of the app's living activities and a count of started ones. Both are
 * guarded by the Activity class lock, which the static synchronized methods also take. The
 * lifecycle callbacks maintain them: onCreate adds, onResume moves the activity to the end,
 * onDestroy removes, and onStart and onStop adjust the count. onCreate also starts the Application
 * unless the activity's meta-data turns that off. It registers the activity with
 * Application.listeners, and onDestroy unregisters it.
 */
package cz.dorvezo.app;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.ThemedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base of the application's activities. Keeps track of the living activities (the last resumed one
 * is the {@linkplain #getLast() last}), starts the {@link Application} when created (unless its
 * meta-data {@value #META_DATA_START} says otherwise), hands it the engine's callbacks of the listener interfaces it
 * implements while it lives and gives access to the application services.
 */
public class Activity extends ThemedActivity {
    private static final Log LOG = new Log(Activity.class);
    private static final String META_DATA_START = "cz.dorvezo.app.start";

    /**
     * The end of the list holds the last resumed activity, or a newer one created but not yet
     * resumed, because onCreate appends and onResume moves the activity to the end.
     */
    private static final List<Activity> sActivities = new ArrayList<>();
    /**
     * Counts the activities between onStart and onStop; above zero means at least one is visible.
     */
    private static int sStartedCount;

    private Bundle mMetaData;
    private boolean mResumed;

    @Nullable
    public static synchronized Activity getLast() {
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
    }

    @Nullable
    public static synchronized <T extends Activity> T getLast(Class<T> activityClass) {
        // Searches from the end, so the most recently resumed match wins.
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            final Activity activity = sActivities.get(i);
            if (activityClass.isInstance(activity)) {
                return activityClass.cast(activity);
            }
        }
        return null;
    }

    public static synchronized boolean isAnyActive() {
        return sStartedCount > 0;
    }

    public static void finishAll() {
        forEach(android.app.Activity::finish);
    }

    /**
     * The list is copied under the lock and the action runs outside it. An action may then lead to
     * changes of sActivities, such as finishing activities, without disturbing the loop or holding
     * the lock.
     */
    public static void forEach(Consumer<? super Activity> action) {
        final List<Activity> activities;
        synchronized (Activity.class) {
            activities = new ArrayList<>(sActivities);
        }
        for (Activity activity : activities) {
            action.accept(activity);
        }
    }

    public Bundle getMetaData() {
        // Read once from the package manager and cached as a copy. An empty Bundle stands in when
        // there is no meta-data or no activity info, so this never returns null.
        if (mMetaData == null) {
            Bundle metaData = null;
            try {
                final ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                metaData = info.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                LOG.warning("No activity info for %s", getComponentName());
            }
            mMetaData = metaData == null ? new Bundle() : new Bundle(metaData);
        }
        return mMetaData;
    }

    public <T extends Application.Service> T getService(Class<T> serviceClass) {
        return Application.getService(serviceClass);
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean isActivityResumed() {
        return mResumed;
    }

    public boolean shouldAskPermissionFromSdk() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        synchronized (Activity.class) {
            // Registered before Application.start and super.onCreate, so getLast and forEach
            // already see the activity during its own creation.
            sActivities.add(this);
        }
        // Starting defaults to true; only a meta-data boolean set to false skips
        // Application.start.
        if (getMetaData().getBoolean(META_DATA_START, true)) {
            Application.start();
        }
        Application.listeners.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        synchronized (Activity.class) {
            sStartedCount++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        synchronized (Activity.class) {
            // Removing and re-adding moves the activity to the end, making it getLast().
            sActivities.remove(this);
            sActivities.add(this);
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        synchronized (Activity.class) {
            sStartedCount--;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        synchronized (Activity.class) {
            sActivities.remove(this);
        }
        Application.listeners.unregister(this);
        super.onDestroy();
    }
}
