/*
 * Opens the system file picker with the intent built by initFilePicker. It forwards every activity
 * result to the SAFHandler onResult callback, whatever its request code, and leaves the filtering
 * to that callback.
 */
package cz.dorvezo.softphone.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.Set;

/**
 * An activity that picks files with the system file picker; the picked files come to the {@link SAFHandler} callbacks.
 */
public abstract class SAFActivity extends Activity implements SAFHandler {
    private static final Log LOG = new Log(SAFActivity.class);

    protected void openFilePicker(@Nullable Set<MediaType> mediaTypes, boolean singleSelect, boolean allowVirtualFiles) {
        try {
            startActivityForResult(initFilePicker(mediaTypes, singleSelect, allowVirtualFiles), GET_FILES_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Without any picker app the handler still gets an end callback through onDismiss.
            LOG.warning("No file picker: %s", e);
            onDismiss();
        }
    }

    protected void startImmersiveMode() {
        // Draws content behind the system bars and hides only the navigation bar; a swipe brings
        // the bars back for a while.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.navigationBars());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onResult(requestCode, resultCode, data);
    }
}
