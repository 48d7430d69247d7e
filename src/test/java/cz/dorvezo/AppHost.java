package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: the app in its host, provisioned as a login would leave it, started as a user starts it. */
public final class AppHost {
    public static final String PROVISIONING = "<provisioning><account><title>Office</title><username>alice</username>"
            + "<host>sip.test</host><password>secret</password></account></provisioning>";

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves the provisioning where the login saves it (data/provisioning.xml). */
    public static void provision() throws IOException {
        provision(PROVISIONING);
    }

    public static void provision(String provisioning) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(context().getDir("data", 0), "provisioning.xml"))) {
            out.write(provisioning.getBytes());
        }
    }

    public static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** Starts the activity the intent resolves to and those that it starts by itself; returns the last one. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 8; hop++) {
            ActivityInfo info = context().getPackageManager().resolveActivity(intent, 0).activityInfo;
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The system recreates the activity, as on a rotation; returns the new one. */
    public static Activity recreate(Activity activity) {
        org.robolectric.android.controller.ActivityController<?> controller =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.recreate();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the app (Home): its started activities pause and stop; the process lifecycle follows (0.7 s). */
    public static void background() {
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        for (Activity activity : new java.util.ArrayList<>(AppHostRunner.STARTED)) {
            if (AppHostRunner.RESUMED.contains(activity)) system.callActivityOnPause(activity);
            system.callActivityOnStop(activity);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
