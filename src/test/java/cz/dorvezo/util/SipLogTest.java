/*
 * Drives the app from provisioning through the launcher to the SIP log viewer, which is opened by
 * a web-tab link, and checks its first shown line against Instance.Log before and after the viewer
 * is recreated. It then shares the log through a chooser and uses the chooser's two initial
 * intents: one uploads the log with a description to a local HTTP server, the other saves it
 * through MediaStore. The helpers poll with short sleeps and looper idling, because loading,
 * uploading and saving finish in background work.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.AppHost;
import cz.dorvezo.cloudsoftphone.browser.UrlLoadingCallback;
import cz.dorvezo.libsoftphone.Instance;

/** The log viewer shows the SIP log, shares it, uploads it to the troubleshooting URL and saves it. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class SipLogTest {

    @Test
    public void theViewerShowsTheSipLogAndSharesUploadsAndSavesIt() throws Exception {
        AppHost.provision();
        Activity home = AppHost.follow(AppHost.launcher());
        // The log is captured before the viewer opens, and later checks compare only its first
        // line or test it as a prefix or substring.
        String sipLog = Instance.Log.get();
        assertTrue(new UrlLoadingCallback().shouldOverrideUrlLoading("app:showSipLog")); // a link of the web tab
        Activity viewer = AppHost.follow(shadowOf(home.getApplication()).getNextStartedActivity());
        assertEquals(sipLog.split("\n")[0], firstLine(viewer));
        // turned: the recreated viewer loads and shows the log again
        viewer = AppHost.recreate(viewer);
        assertEquals(sipLog.split("\n")[0], firstLine(viewer));

        shadowOf(viewer).clickMenuItem(cz.dorvezo.gui.R.id.menu_share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT. Its EXTRA_STREAM URI is read
        // through the content resolver, and startsWith lets the shared text run past the captured
        // log.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream log = viewer.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(new String(log.readAllBytes(), StandardCharsets.UTF_8).startsWith(sipLog));
        }
        // Index 0 is the upload to the provider and index 1 is the save, as the calls below use
        // them.
        Parcelable[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);

        // the log server of the app's troubleshooting setting (assets/initialScreen.xml)
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8483), 0);
        CompletableFuture<String> posted = new CompletableFuture<>();
        // The handler completes the future with the request body, then answers 200 with length -1,
        // which means no response body.
        server.createContext("/log", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            AppHost.follow((Intent) targets[0]); // send to the provider: a description, then the upload
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            findEdit(dialog).setText("no audio");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls at most 200 times 50 ms, about 10 seconds, idling the app so its callbacks
            // run. If nothing is posted, get then fails after one more second with a timeout.
            for (int i = 0; i < 200 && !posted.isDone(); i++) {
                AppHost.idle();
                Thread.sleep(50);
            }
            String body = posted.get(1, TimeUnit.SECONDS);
            // The body must begin with the typed description and a space and must contain the
            // whole captured log.
            assertTrue(body.startsWith("no audio ") && body.contains(sipLog));
            assertEquals(AppHost.context().getString(cz.dorvezo.gui.R.string.post_log_success), message(settle()));
        } finally {
            // Stopping in finally frees port 8483 even when an assertion above fails.
            server.stop(0);
        }

        AppHost.follow((Intent) targets[1]); // save under the name offered
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the file name the dialog offers before confirming, so it can be matched against
        // the stored display name.
        String name = findEdit(dialog).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = settle();
        assertEquals(AppHost.context().getString(cz.dorvezo.gui.R.string.saved), title(done));
        // Takes the first insert that the shadow content resolver recorded, which is the saved
        // log's entry.
        ContentValues file = shadowOf(home.getContentResolver()).getInsertStatements().get(0).getContentValues(); // into MediaStore
        assertEquals(name, file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The relative path loses its trailing slash, so a message ending in a folder like
        // Download matches Download/.
        assertTrue(message(done).endsWith(file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).replaceAll("/$", "")));
    }

    /** Waits for the first tab, the SIP log, and returns its first line. */
    private static String firstLine(Activity viewer) throws InterruptedException {
        RecyclerView lines = null;
        // Tries at most 100 times 50 ms. If the list never appears or stays empty, lines is null
        // or has no child, and the lookup below throws.
        for (int i = 0; i < 100 && (lines == null || lines.getChildCount() == 0); i++) {
            Thread.sleep(50);
            AppHost.idle();
            lines = viewer.findViewById(cz.dorvezo.gui.R.id.log_list);
        }
        return ((TextView) lines.getChildAt(0).findViewById(cz.dorvezo.gui.R.id.data)).getText().toString();
    }

    private static EditText findEdit(AlertDialog dialog) {
        // The dialog's custom frame is expected to hold the text field as its first child.
        return (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Waits for the background work to end in a dialog that is not a progress dialog. */
    private static AlertDialog settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // A progress dialog has no visible positive button, so only a showing dialog whose
            // positive button is visible counts as the result.
            if (dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result dialog");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
