/*
 * Background job that copies a picked file into attachment storage and, when asked, writes two
 * small PNG previews of the copy. doWork echoes the item index and attachment URI into the output
 * on both success and failure, so whoever enqueued the work can tell which item finished. Only the
 * copy decides success; thumbnail errors are swallowed.
 */
package cz.dorvezo.softphone.message.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;

import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Worker that copies an attachment and creates its thumbnails.
 */
public class AttachmentWorker extends Worker {

    /**
     * Input keys: the source URI, its MIME type and the destination URI are required, while the
     * two thumbnail URIs are optional.
     */
    public static final String FILE_URI = "file_uri";

    public static final String MIME_TYPE = "mimeType";

    public static final String ATTACHMENT_URI = "attachment_uri";

    public static final String ATTACHMENT_NETWORK_THUMB_URI = "attachment_network_thumb_uri";

    public static final String ATTACHMENT_LOCAL_THUMB_URI = "attachment_local_thumb_uri";

    /**
     * Passed through unchanged to the output; read as -1 when absent.
     */
    public static final String ITEM_INDEX = "item_index";

    public AttachmentWorker(@NonNull Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        int index = getInputData().getInt(ITEM_INDEX, -1);
        String displayName = getInputData().getString(ATTACHMENT_URI);

        Data data = new Data.Builder()
                .putInt(ITEM_INDEX, index)
                .putString(ATTACHMENT_URI, displayName)
                .build();
        return initAttachment() ? Result.success(data) : Result.failure(data);
    }

    private boolean initAttachment() {
        String fileUri = getInputData().getString(FILE_URI);
        String mimeType = getInputData().getString(MIME_TYPE);
        String attachmentUri = getInputData().getString(ATTACHMENT_URI);
        String networkThumbUri = getInputData().getString(ATTACHMENT_NETWORK_THUMB_URI);
        String localThumbUri = getInputData().getString(ATTACHMENT_LOCAL_THUMB_URI);

        // MediaType.fromMimeType is in the list so that a MIME type which maps to no media type
        // fails the job just like a missing input.
        Object[] fields = new Object[] { fileUri, mimeType, attachmentUri, MediaType.fromMimeType(mimeType) };
        for (Object field : fields) {
            if (field == null) {
                return false;
            }
        }

        Uri from = Uri.parse(fileUri);
        Uri to = Uri.parse(attachmentUri);
        FileStorage fileStorage = FileStorageManager.getInstance();
        try (FileOutputStream out = fileStorage.getOutputStream(to)) {
            // && binds tighter than ?:, so the virtual-file save is used only on API 24 and above
            // when the source is a virtual file. In every other case a plain save runs, and a
            // false result from either fails the job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FileUtil.isVirtualFile(from)
                    ? !fileStorage.saveVirtualFile(from, out)
                    : !fileStorage.save(from, out)) {
                return false;
            }
        } catch (IOException e) {
            // Covers failure to open or close the destination stream as well as errors raised
            // during the copy.
            return false;
        }

        // Thumbnails need both destinations; if either is missing, none are made and the job still
        // succeeds.
        if (networkThumbUri != null && localThumbUri != null) {
            // Thumbnails are read from the copied file, not from the original source.
            generateThumbs(to, Uri.parse(networkThumbUri), Uri.parse(localThumbUri));
        }

        return true;
    }

    private void generateThumbs(Uri from, Uri networkThumbDest, Uri localThumbDest) {
        ImageLoader imageLoader = new ImageLoader(Glide.with(getApplicationContext()));
        FileStorage fileStorage = FileStorageManager.getInstance();
        // Square local preview whose side is MediaUtils.LOCAL_PREVIEW_DIM.
        Bitmap localImage = imageLoader.loadImageInWorker(from, new Size(MediaUtils.LOCAL_PREVIEW_DIM, MediaUtils.LOCAL_PREVIEW_DIM));
        try (OutputStream localOut = fileStorage.getOutputStream(localThumbDest)) {
            // PNG is lossless, so Android ignores the quality value here; write errors are ignored
            // and do not fail the job.
            localImage.compress(Bitmap.CompressFormat.PNG, 80, localOut);
        } catch (IOException ignored) {
        }
        // A 5x5 pixel version is stored as the network thumbnail, which keeps that file very
        // small.
        Bitmap networkImage = imageLoader.loadImageInWorker(from, new Size(5, 5));
        try (OutputStream networkOut = fileStorage.getOutputStream(networkThumbDest)) {
            networkImage.compress(Bitmap.CompressFormat.PNG, 10, networkOut);
        } catch (IOException ignored) {
        }
    }

}
