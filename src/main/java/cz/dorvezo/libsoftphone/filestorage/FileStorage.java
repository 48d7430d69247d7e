package cz.dorvezo.libsoftphone.filestorage;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Provides a common interface for accessing application files across different storage types.
 *
 * <p>Throughout this interface, different types of storage are used:
 * <ul>
 *     <li><b>External storage</b> - shared public external storage</li>
 *     <li><b>App external storage</b> - app-specific external storage</li>
 *     <li><b>Internal storage</b> - private <i>getFilesDir()</i> storage</li>
 * </ul>
 *
 * <p>The content type selects the directory that is used within the chosen storage.
 */

public interface FileStorage {
    final String FILE_PROVIDER_AUTHORITY = String.format("%s%s", AndroidUtil.getApplicationId(), ".files");

    // Storage types
    int EXTERNAL                                = 0;
    int APP_EXTERNAL                            = 1;
    int INTERNAL                                = 2;

    // Content types
    int MEDIA                                   = 0;
    int RECORDINGS                              = 1;
    int RINGTONES                               = 2;
    int NOTIFICATIONS                           = 3;
    int DOWNLOADS                               = 4;
    int BACKUP                                  = 5;
    int QD_ICON                                 = 6;
    int LOGGING                                 = 7;

    @IntDef({MEDIA, RECORDINGS, RINGTONES, NOTIFICATIONS, DOWNLOADS, BACKUP, QD_ICON, LOGGING})
    @Retention(RetentionPolicy.SOURCE)
    @interface ContentType {
    }

    @IntDef({EXTERNAL, APP_EXTERNAL, INTERNAL})
    @Retention(RetentionPolicy.SOURCE)
    @interface StorageType {
    }

    /**
     * Used to get the default directory that is associated with the given type of content.
     *
     * @param contentType the context of the content.
     * @param mediaType the type of the content
     *   (you might want to look at {@link FileUtil#getMediaType(String)}).
     *   This is used by some contexts to further define what subdirectory should be used.
     * @param storageType the storage in which the directory is located.
     * @return a directory path.
     * You will typically want to make a full file path out of it using {@link FilePathManager#constructPath(String...)}.
     * @throws IllegalStateException the storage type is not supported or the storage is not available
     */
    @NonNull
    String getStorageDirectory(@ContentType int contentType, @Nullable MediaType mediaType, @StorageType int storageType) throws IllegalStateException;

    /**
     * Delete a file at a given path from the storage.
     *
     * @param fileName the name of the file that should be deleted.
     * @param contentType the context of the content.
     * @param storageType the storage in which the file is located.
     * @return true if the operation succeeds.
     */
    boolean delete(@NonNull String fileName, @ContentType int contentType, @StorageType int storageType);

    /**
     * Delete the given file.
     *
     * @param file the file that should be deleted.
     * @return <code>true</code> if the delete was successful
     */
    boolean delete(@NonNull File file);

    boolean isEmpty(@NonNull File directory);

    /**
     * Returns an abstract representation of a file defined by <code>path</code>, <code>contentType</code> and <code>storageType</code>.
     *
     * @param path pathname string
     * @param contentType the context that is used to determine what directory is used.
     * @param storageType the storage that is used.
     * @return a new File instance.
     */
    @NonNull
    File getFile(String path, @ContentType int contentType, @StorageType int storageType);

    /**
     * Get a Uri pointing to a File on file system.
     *
     * @param file a File of the file to create a Uri from.
     * @return a Uri representing the File
     */
    @NonNull
    Uri getUri(@NonNull File file);

    /**
     * Creates a Uri for the given file.
     *
     * @param file a File of the file to create a Uri from.
     * @return a Uri representing the File
     * @see #getUri(File)
     */
    @NonNull
    Uri createUri(@NonNull File file);

    /**
     * Creates a cache file. Cache files are private files internal to the application.
     *
     * @param fileName The name of the file to create.
     * @return A file that can be used with Java I/O API.
     */
    @NonNull
    File createCacheFile(@NonNull String fileName);

    /**
     * Creates a file in the private directory associated with a content type.
     *
     * @param fileName The name of the file to create.
     * @param contentType the context of the content.
     * @return A file that can be used with Java I/O API.
     */
    @NonNull
    File createPrivateFile(@NonNull String fileName, @ContentType int contentType);

    /**
     * Release all persistent URI permissions associated with the application.
     *
     * @see #releasePersistableUriPermissions(List, int)
     */
    void releaseAllPersistableUriPermissions();

    /**
     * Release persistent URI permissions associated with a list of Uris.
     *
     * @param uriList list of file uris.
     * @param modeFlags the permission flags to release.
     * @see #takePersistableUriPermission(List, int)
     */
    void releasePersistableUriPermissions(List<Uri> uriList, int modeFlags);

    /**
     * Acquire permission to keep a URI granted indefinitely by
     * the system, such that the permission survives device reboots.
     *
     * @param uriList list of content uris to receive a permission for.
     * @param modeFlags the permission flags to take.
     * @see #releasePersistableUriPermissions(List, int)
     */
    void takePersistableUriPermission(List<Uri> uriList, int modeFlags);

    /**
     * Delete a file from MediaStore.
     *
     * @param  fileUri the URI whose file should be removed.
     * @return <code>true</code> if the delete was successful
     */
    boolean deleteOnMediaStore(Uri fileUri);

    /**
     * Returns the size of the file.
     *
     * @param uri a File Uri, used to locate the file.
     * @return the size in bytes.
     */
    long getFileSize(@NonNull Uri uri);

    /**
     * Returns true if the file behind the provided URI can be accessed.
     *
     * @param uri the Uri to check.
     * @return true if the Uri is accessible.
     */
    boolean isUriAccessible(@NonNull Uri uri);

    InputStream getInputStream(Uri uri);

    FileOutputStream getOutputStream(Uri uri);

    /**
     * Returns the placeholder path for recordings on external or internal storage.
     *
     * @param canUseExternal whether the external placeholder is requested.
     */
    String getExpandableRecordingPath(boolean canUseExternal);

    /**
     * Saves the data of {@code inputStream} as {@code fileName} to a {@code storageType} storage.
     *
     * @param inputStream data to write
     * @param fileName desired file name.
     * @param contentType the type of the stored content.
     * @param storageType The storage type.
     * @return the Uri of the saved file
     */
    Uri save(InputStream inputStream, String fileName, @ContentType int contentType, @StorageType int storageType);

    Uri save(byte[] byteArray, String filePath, @ContentType int contentType, @StorageType int storageType);

    /**
     * Copies the file of <code>fileUri</code> as <code>fileName</code> to a storage of a given type.
     *
     * @param fileUri  the URI of the file to copy.
     * @param fileName desired file name.
     * @param contentType the type of the stored content.
     * @param storageType The storage type.
     * @return the Uri of the copied file
     */
    Uri save(Uri fileUri, String fileName, @ContentType int contentType, @StorageType int storageType);

    /**
     * Copies <code>fileUri</code> to a private storage of a given type.
     *
     * @param fileUri  the URI of the file to copy.
     * @param fileName The name of the copied file.
     * @param storageType file storage type
     * @return the Uri of the copied file
     */
    @NonNull
    Uri saveToPrivateStorage(Uri fileUri, String fileName, @StorageType int storageType);

    /**
     * Copies the content of <code>fileUri</code> into the given stream.
     *
     * @param  fileUri the URI whose content should be copied
     * @param  out the output stream to copy the URI content into
     *
     * @return {@code true} if the URI content was copied successfully into the
     * stream that was provided, {@code false} otherwise
     */
    boolean save(@NonNull Uri fileUri, @NonNull FileOutputStream out);

    /**
     * Copies the content of a virtual file behind <code>fileUri</code> into the given stream.
     *
     * @param  fileUri the URI whose content should be copied
     * @param  out the output stream to copy the URI content into
     *
     * @return {@code true} if the content was copied successfully
     */
    boolean saveVirtualFile(@NonNull Uri fileUri, @NonNull FileOutputStream out);

    /**
     * Saves a bitmap as a file.
     *
     * @param bitmap      bitmap object to be saved
     * @param filePath    path of the file
     * @param contentType the type of the stored content
     *
     * @return the Uri of the saved file
     */
    @NonNull
    Uri save(Bitmap bitmap, String filePath, @ContentType int contentType);

    /**
     * Saves the data of {@code inputStream} to cache with {@code fileName}.
     *
     * <p>see {@link #save(InputStream, String, int, int)}
     */
    @NonNull
    Uri saveToCache(InputStream inputStream, String fileName);

    @NonNull
    Uri saveToCache(byte[] byteArray, String fileName);

    @NonNull
    Uri saveToCache(Bitmap bitmap, String fileName);

    @NonNull
    Uri saveToCache(File file, String fileName);

    /**
     * Copies a {@code fileUri} into cache as {@code fileName}.
     *
     * @param fileUri  the URI of the file to copy
     * @param fileName The name of the copy.
     * @return the Uri of the copied file
     */
    @NonNull
    Uri saveToCache(Uri fileUri, String fileName);

    /**
     * Saves the given file to the storage of the given type.
     *
     * @param  file the file to save.
     * @param  contentType content context of the file.
     * @param  storageType target file storage.
     *
     * @return <code>Uri</code> of saved file.
     */
    Uri save(File file, @ContentType int contentType, @StorageType int storageType);
}
