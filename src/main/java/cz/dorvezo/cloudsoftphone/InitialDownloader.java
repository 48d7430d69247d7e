/*
 * Builds the account's provisioning URL from the InitialScreen template, fetches it on a new
 * thread and checks that the body parses as XML. It then hands the result to the callback through
 * AndroidUtil.handler. mDownloading is set before the thread starts and cleared on the handler
 * just before the callback, so isDownloading stays true for the whole request. Each step goes to
 * the Android log and, with a timestamp, to mLog. Writes to mLog and getLog hold this object's
 * lock, because both the worker thread and the handler write to it.
 */
package cz.dorvezo.cloudsoftphone;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

/**
 * Downloads the provisioning of a cloud account from the provisioning URL of the {@link InitialScreen}, keeping a
 * log of what it did.
 */
public class InitialDownloader {
    private static final Log LOG = new Log(InitialDownloader.class);

    public interface Callback {
        void onDownloaded(@NonNull Xml provisioning, @NonNull String text);

        void onFailed(@NonNull String reason);
    }

    private final InitialScreen mInitialScreen;
    /**
     * Grows for the life of the object; each entry is "date time message" followed by a newline.
     */
    private final StringBuilder mLog = new StringBuilder();
    private volatile boolean mDownloading;

    public InitialDownloader(@NonNull InitialScreen initialScreen) {
        mInitialScreen = initialScreen;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    @NonNull
    public synchronized String getLog() {
        return mLog.toString();
    }

    private synchronized void log(String format, Object... args) {
        final String line = String.format(format, args);
        LOG.info(line);
        mLog.append(DateFormat.getDateTimeInstance().format(new Date())).append(' ').append(line).append('\n');
    }

    public void download(@NonNull String cloudId, @Nullable String username, @Nullable String password,
            @NonNull Callback callback) {
        // Fails at once on the calling thread, before mDownloading is set.
        if (TextUtils.isEmpty(mInitialScreen.provisioningUrl)) {
            log("No provisioning URL");
            callback.onFailed("No provisioning URL");
            return;
        }
        // Each value is percent-encoded before it replaces its placeholder, and a null username or
        // password becomes empty; for example, cloud ID "a b" turns %cloudId% into "a%20b".
        final String url = mInitialScreen.provisioningUrl
                .replace("%cloudId%", Uri.encode(cloudId))
                .replace("%username%", Uri.encode(username == null ? "" : username))
                .replace("%password%", Uri.encode(password == null ? "" : password));
        mDownloading = true;
        log("Downloading the provisioning of %s%s", TextUtils.isEmpty(username) ? "" : username + "@", cloudId);
        new Thread(() -> {
            String text = null;
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                final int status = connection.getResponseCode();
                log("HTTP status %d", status);
                // Only statuses 200 to 299 go on to read the body; any other, such as 404, fails
                // with the reason "HTTP 404".
                if (status / 100 != 2) {
                    error = "HTTP " + status;
                } else {
                    try (InputStream in = connection.getInputStream()) {
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[8192];
                        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                            out.write(buffer, 0, read);
                        }
                        text = out.toString(StandardCharsets.UTF_8.name());
                    }
                }
            } catch (IOException | RuntimeException e) {
                log("Download failed: %s", e);
                // Some exceptions have no message, so their toString is used as the reason
                // instead.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A body that was read but does not parse becomes a failure. When the download itself
            // failed, text is null and no parse is tried.
            final Xml xml = text == null ? null : Xml.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            if (text != null && xml == null) {
                log("The provisioning is not valid XML");
                error = "Invalid provisioning";
            }
            // Copied into final locals because the lambda below can only capture effectively final
            // variables.
            final String reason = error;
            final String document = text;
            AndroidUtil.handler.post(() -> {
                // Cleared on the handler, right before the callback, so a callback that checks
                // isDownloading already sees false.
                mDownloading = false;
                if (xml != null) {
                    log("Provisioning downloaded");
                    callback.onDownloaded(xml, document);
                } else {
                    callback.onFailed(reason);
                }
            });
        }, "InitialDownloader").start();
    }
}
