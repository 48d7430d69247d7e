package cz.dorvezo.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * This class manages downloads of files caused by web navigation or by links clicked in a web page.
 */
public class WebFileDownloader extends BroadcastReceiver {
    private final OnDownloadCallback mCallback;
    /**
     * Maps each DownloadManager id to its requested filename. An entry is removed when its
     * completion broadcast arrives.
     */
    private final Map<Long, String> mPendingDownloadIds = new HashMap<>();

    public WebFileDownloader(OnDownloadCallback callback) {
        mCallback = callback;
    }

    /**
     * Initiates download of a file from {@code uri}. The filename should explicitly define
     * its extension so that file type can be determined.
     *
     * Http(s) and data URIs are supported; for any other URI the callback receives {@code null}.
     * @param uri
     * @param filename name of the stored file
     */
    public void download(Uri uri, String filename, @FileStorageManager.StorageType int type) {
        if (isHttpUri(uri)) {
            downloadHttp(uri, filename, type);
        } else if (isDataUri(uri)) {
            downloadData(uri, filename, type);
        } else {
            // Unsupported schemes get null synchronously, on the calling thread.
            mCallback.onDownloadComplete(null);
        }
    }

    /**
     * @param url  https or http url
     * @param type
     */
    private void downloadHttp(Uri url, String filename, @FileStorageManager.StorageType int type) {
        if (!isHttpUri(url)) {
            throw new IllegalArgumentException("Error: wrong url format.");
        }
        Uri targetUri = createTargetUri(filename, type);
        if (targetUri == null) {
            mCallback.onDownloadComplete(null);
            return;
        }
        Context context = AndroidUtil.getApplicationContext();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver is registered on the application context for every http download. It is
        // unregistered only once no ids are pending.
        context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request downloadRequest = new DownloadManager.Request(url);
        downloadRequest.setDestinationUri(targetUri);
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = downloadManager.enqueue(downloadRequest);
        mPendingDownloadIds.put(downloadId, filename);
    }

    /**
     * @param url must follow the data scheme pattern: "data:[<mediatype>][;base64],<data>
     */
    private void downloadData(Uri url, String filename, int type) {
        if (!isDataUri(url)) {
            throw new IllegalArgumentException("Error: wrong url format.");
        }

        // The limit of 2 keeps commas inside the payload, and the reduce keeps the part after the
        // first comma. For example, "data:text/plain;base64,SGk=" gives "SGk=". A trailing comma
        // leaves data empty.
        String data = Arrays.stream(url.toString().split(",", 2))
                .reduce((first, second) -> second)
                .orElse(""); // reduce to data part, ignore metadata
        if (data.isEmpty()) {
            mCallback.onDownloadComplete(null);
            return;
        }

        Map<String, String> schemeParams = getSchemeParams(url);
        // An unsupported charset name makes Charset.forName throw from download() itself, instead
        // of reaching the callback.
        Charset charset = schemeParams.containsKey("charset") ? Charset.forName(schemeParams.get("charset"))
                : StandardCharsets.UTF_8;
        // Only metadata ending in ";base64" is base64-decoded; "data:;base64;x=y,..." is not.
        final boolean isBase64 = url.toString().split(",", 2)[0].endsWith(";base64");

        // Save the file always asynchronously
        Executors.newSingleThreadExecutor().execute(() -> {
            // Percent-escapes are decoded first, because base64 text may arrive URL-encoded.
            byte[] bytes = URLUtil.decode(data.getBytes(charset));
            if (isBase64) {
                bytes = Base64.decode(bytes, Base64.DEFAULT);
            }
            Uri uri = FileStorageManager.getInstance().save(bytes, filename, type,
                    0);

            // call the callback from main thread
            AndroidUtil.handler.post(() -> mCallback.onDownloadComplete(uri != null ? new FileData(filename, uri) : null));
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which is never a pending key, so the broadcast is ignored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (mPendingDownloadIds.containsKey(downloadId)) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
            if (uri != null) {
                String filename = mPendingDownloadIds.get(downloadId);
                mCallback.onDownloadComplete(new FileData(filename, uri));
            } else {
                mCallback.onDownloadComplete(null);
            }
            mPendingDownloadIds.remove(downloadId);
        }
        // Any broadcast, even one for an unrelated download, unregisters the receiver once nothing
        // is pending. A later http download registers it again.
        if (mPendingDownloadIds.isEmpty()) {
            tearDown(context);
        }
    }

    /**
     * Create targets in the storage directory for the given type
     * @param filename
     * @return the target Uri, or {@code null} if the filename does not resolve inside the storage directory
     */
    private Uri createTargetUri(String filename, @FileStorageManager.StorageType int type) {
        final MediaType mimeType = FileUtil.getMediaType(filename);
        String directory = FileStorageManager.getInstance().getStorageDirectory(type, mimeType, 0);
        File target = new File(directory, filename);
        try {
            String basePath = new File(directory == null ? "" : directory).getCanonicalPath();
            // The trailing separator stops "/dl2/x" from passing for directory "/dl".
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // Canonical paths resolve ".." in the filename, so "../x.pdf" yields null.
            if (!target.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(target);
    }

    /** Clears pending downloads and unregisters this receiver.
     *  Call this in case File downloads were cancelled.
     *
     * @param context the context the receiver was registered with
     */
    public void tearDown(
            Context context) {
        mPendingDownloadIds.clear();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // Call this only while downloads are pending.
        context.unregisterReceiver(this);
    }

    private boolean isHttpUri(Uri uri) {
        return URLUtil.isHttpsUrl(uri.toString()) || URLUtil.isHttpUrl(uri.toString());
    }

    private boolean isDataUri(Uri uri) {
        return URLUtil.isDataUrl(uri.toString());
    }

    private Map<String, String> getSchemeParams(Uri uri) {
        // Only the key=value parts before the first comma are kept, so "text/plain;charset=UTF-8"
        // gives {charset=UTF-8}. A repeated key makes toMap throw IllegalStateException.
        return Arrays.stream(
                Arrays.stream(uri.getSchemeSpecificPart().split(",", 2))
                        .findFirst().orElse("")
                        .split(";"))
                .filter(param -> param.split("=").length == 2)
                .collect(Collectors.toMap(param -> param.split("=")[0], param -> param.split("=")[1]));
    }

    @FunctionalInterface
    public interface OnDownloadCallback {
        /**
         * Called when a web file or BLOB download finishes.
         *
         * @param fileData {@code FileData} instance containing the downloaded filename and Uri.
         * It will be {@code null} if the download or the BLOB decode operation didn't succeed.
         */
        void onDownloadComplete(@Nullable FileData fileData);
    }

    /**
     * The download web/blob file metadata.
     */
    public static class FileData {
        private final String fileName;
        private final Uri uri;

        private FileData(String fileName, Uri uri) {
            this.fileName = fileName;
            this.uri = uri;
        }

        /**
         * @return The name of the downloaded file.
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * @return The Uri of the downloaded file.
         */
        public Uri getUri() {
            return uri;
        }
    }
}
