/*
 * Starts the app from its launcher entry and follows each activity that the previous one started
 * by itself, for at most 8 hops. It then prints the process lifecycle state and the visible texts
 * of the last screen, and draws that screen into a PNG. The AppHostRunner it runs with creates the
 * manifest's providers before the test and resets the libraries' singletons after it.
 */
package cz.dorvezo.cloudsoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (README: "Start the app"): launches the launcher activity alias, follows
 * the activities that the app itself starts, prints the texts that the last screen shows and saves it as a PNG
 * (target/screen.png). It drives nothing. Left out of the test run; `mvn test -Dtest=Launcher` runs it.
 */
@RunWith(cz.dorvezo.AppHostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package restriction keeps resolution to this app's own launcher entry; when that
        // entry is an alias, targetActivity names the class to build.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Activity activity = null;
        // The loop ends when an activity starts nothing, because getNextStartedActivity then
        // returns null; the 8-hop cap stops activities that keep starting each other.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            System.out.println("Activity: " + name);
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // Running the main looper's queued tasks first catches activities that are started
            // from posted runnables rather than from onCreate.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Process lifecycle: " + androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // A decor view that was never laid out has width or height 0, and createBitmap rejects a
        // zero size, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips a whole subtree once a view is INVISIBLE or GONE;
     * buttons and edit texts are TextViews too, so their texts print as well.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
