/*
 * Registers files in Android's MediaStore, looks up their content URIs, and marks them in progress
 * or finished. The save methods run create, mark as writing, write data, mark finished, and delete
 * the row if writing fails. Which collection a file goes into depends on its base folder and MIME
 * type. Errors are logged and turned into null or 0 results instead of being thrown.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.OutputStream;

/**
 * Creates, finds, updates and deletes files of the shared external storage through Android's MediaStore.
 *
 * <p>From Android 10 a file is addressed by its display name and relative path (e.g. {@code Pictures/App/}),
 * before that by its absolute path (the {@code _data} column).
 */
public class MediaStoreManager {
    private static final Log LOG = new Log(MediaStoreManager.class);

    /**
     * From Android 10 the primary external volume has a named constant; older versions use the
     * literal volume name.
     */
    private static final String VOLUME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
            MediaStore.VOLUME_EXTERNAL_PRIMARY : "external";

    private ContentResolver getResolver() {
        return AndroidUtil.getContext().getContentResolver();
    }

    public boolean isMediaStoreUri(Uri uri) {
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * A null type, or any type other than image, video and audio, falls back to the generic Files
     * collection.
     */
    public Uri getExternalStorageUri(MediaType mediaType) {
        if (mediaType == null) {
            return MediaStore.Files.getContentUri(VOLUME);
        }

        switch (mediaType) {
            case IMAGE: return MediaStore.Images.Media.getContentUri(VOLUME);
            case VIDEO: return MediaStore.Video.Media.getContentUri(VOLUME);
            case AUDIO: return MediaStore.Audio.Media.getContentUri(VOLUME);
            default: return MediaStore.Files.getContentUri(VOLUME);
        }
    }

    /**
     * The Downloads collection exists only from Android 10; before that, downloads go into the
     * Files collection.
     */
    public Uri getExternalStorageDownloadsUri() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                MediaStore.Downloads.getContentUri(VOLUME) :
                MediaStore.Files.getContentUri(VOLUME);
    }

    /**
     * A Downloads base folder picks the downloads collection whatever the MIME type. Otherwise the
     * media type derived from the MIME type selects the collection.
     */
    private Uri getCollectionUri(String mimeType, String baseFolder) {
        return Environment.DIRECTORY_DOWNLOADS.equals(baseFolder) ?
                getExternalStorageDownloadsUri() :
                getExternalStorageUri(MediaType.fromMimeType(mimeType));
    }

    public Uri createMediaStoreFile(String fileName, String mimeType, String baseFolder, String targetFolderPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // On Android 10 and later only metadata is given, and MediaStore itself places the file
        // under the relative path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, FilePathManager.constructRelativePath(baseFolder, targetFolderPath));
        } else {
            // Before Android 10 the file must exist on disk first, so parent folders and an empty
            // file are created, then registered by absolute path. An existing file is reused, not
            // recreated.
            File file = new File(FilePathManager.constructPath(
                    Environment.getExternalStoragePublicDirectory(baseFolder).getAbsolutePath(), targetFolderPath, fileName));
            try {
                FileUtil.makeParentDirs(file);
                if (!file.exists() && !file.createNewFile()) {
                    return null;
                }
            } catch (Exception e) {
                LOG.error("Failed to create media store file %s: %s", fileName, e.getMessage());
                return null;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, FileUtil.getFileNameWithoutExtension(fileName));
        }

        try {
            // insert itself may return null; any exception is logged and also gives null.
            return getResolver().insert(getCollectionUri(mimeType, baseFolder), values);
        } catch (Exception e) {
            LOG.error("Failed to insert media store file %s: %s", fileName, e.getMessage());
            return null;
        }
    }

    /**
     * On Android 10 and later the row is matched by name and relative path. Before that only
     * relativeFolderPath is used, matched against the absolute path column, so callers there must
     * pass the full file path; fileName then only appears in the error log.
     */
    public Uri getMediaStoreUri(String fileName, String relativeFolderPath, MediaType fileType) {
        Uri collection = getExternalStorageUri(fileType);
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[] { fileName, relativeFolderPath };
        } else {
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] { relativeFolderPath };
        }

        try (Cursor cursor = getResolver().query(collection, new String[] { MediaStore.MediaColumns._ID },
                selection, selectionArgs, null)) {
            // Only the first matching row is used, and its id is appended to the collection URI;
            // for example, id 42 gives the collection URI ending in /42.
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (Exception e) {
            LOG.error("Failed to query media store for %s: %s", fileName, e.getMessage());
        }
        return null;
    }

    /**
     * On Android 10 and later IS_PENDING is 1 while writing and 0 when done. Before that, a write
     * start does nothing, and finishing hands the file's disk path to the media scanner so it gets
     * indexed.
     */
    public void updateMediaStoreFile(Uri uri, boolean isWriteStatus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, isWriteStatus ? 1 : 0);
                getResolver().update(uri, values, null, null);
            } else if (!isWriteStatus) {
                try (Cursor cursor = getResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        MediaScannerConnection.scanFile(AndroidUtil.getContext(), new String[] { cursor.getString(0) }, null, null);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to update media store file %s: %s", uri, e.getMessage());
        }
    }

    public Uri saveToMediaStore(Uri uri, String fileName, String baseFolder, String targetFolder) {
        Uri savedUri = createMediaStoreFile(fileName, FileUtil.getMimeType(fileName), baseFolder, targetFolder);
        if (savedUri == null) {
            return null;
        }

        // Marked as writing before the copy and as finished only after it succeeds. A failed copy
        // deletes the row, so no half-written entry is left.
        updateMediaStoreFile(savedUri, true);
        if (FileUtil.copy(uri, savedUri)) {
            updateMediaStoreFile(savedUri, false);
            return savedUri;
        }

        deleteMediaStoreFile(savedUri, null, null);
        return null;
    }

    public Uri saveToMediaStore(Bitmap bitmap, String fileName, String targetFolder) {
        String mimeType = FileUtil.getMimeType(fileName);
        Uri savedUri = createMediaStoreFile(fileName, mimeType, Environment.DIRECTORY_PICTURES, targetFolder);
        if (savedUri == null) {
            return null;
        }

        // The compress format follows the MIME type: PNG and WEBP by their exact types, JPEG for
        // anything else, including an unknown type.
        Bitmap.CompressFormat format = "image/png".equals(mimeType) ? Bitmap.CompressFormat.PNG :
                "image/webp".equals(mimeType) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;

        updateMediaStoreFile(savedUri, true);
        try (OutputStream outputStream = getResolver().openOutputStream(savedUri)) {
            if (outputStream != null && bitmap.compress(format, 100, outputStream)) {
                // Closed explicitly so the data is written out before the file is marked finished.
                // try-with-resources then closes it again on exit.
                outputStream.close();
                updateMediaStoreFile(savedUri, false);
                return savedUri;
            }
        } catch (Exception e) {
            LOG.error("Failed to save bitmap %s: %s", fileName, e.getMessage());
        }

        // Reached when no stream could be opened, when compress returns false, or when an
        // exception occurs; the created row is then removed.
        deleteMediaStoreFile(savedUri, null, null);
        return null;
    }

    /**
     * Returns the number of rows deleted, or 0 when delete throws.
     */
    public int deleteMediaStoreFile(Uri uri, String selection, String[] selectionArgs) {
        try {
            return getResolver().delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            LOG.error("Failed to delete media store file %s: %s", uri, e.getMessage());
            return 0;
        }
    }
}
