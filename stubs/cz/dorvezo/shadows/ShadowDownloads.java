// Stand-in for Android's download manager (the system's Downloads provider), which fetches nothing under Robolectric.
package cz.dorvezo.shadows;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request is fetched from its URL on a thread of its own into its destination (the app's cache when it names
 * none); then ACTION_DOWNLOAD_COMPLETE is broadcast with its id, as the system does, and
 * {@code getUriForDownloadedFile} gives the file of a successful download.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {
    private static final Map<Long, File> sFiles = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        final ShadowRequest shadow = Shadow.extract(request);
        final Context context = RuntimeEnvironment.getApplication();
        final File file = shadow.getDestination() != null ? new File(shadow.getDestination().getPath())
                : new File(context.getCacheDir(), "download-" + id);
        new Thread(() -> {
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                sFiles.put(id, file);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }).start();
        return id;
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        final File file = sFiles.get(id);
        return file == null ? null : Uri.fromFile(file);
    }

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        sFiles.clear();
    }
}
