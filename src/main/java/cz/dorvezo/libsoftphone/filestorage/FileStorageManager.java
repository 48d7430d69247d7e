/*
 * Routes file creation, lookup, copying, deletion and URI resolution across three numbered storage
 * kinds: 0 for files kept through the media store, 1 for the app's own folder on external storage,
 * and 2 for the private, cache and temp directories. getStorageType sorts a File into one of these
 * kinds by its path. Each operation then goes either to MediaStoreManager or to plain java.io
 * calls, with FilePathManager supplying every directory and relative path. A single lazily created
 * instance serves both the public FileStorage interface and the native-facing FileStorageNative
 * interface. Native callers open descriptors through openFileNative, which may also register a
 * FileStorageObserverContainer observer so that writes to a new media store file update its entry.
 * All save variants are synchronized on the instance, so concurrent saves and cache writes run one
 * at a time.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Storage type integers used throughout follow getStorageType: 0 media store, 1 app external
 * folder, 2 private/cache/temp; any other value falls through the switch and if/else branches
 * below.
 */
public class FileStorageManager implements
        FileStorage,
        FileStorageNative,
        Listeners.OnSettingsChanged {
    private static final Log LOG = new Log(FileStorageManager.class);

    /**
     * Built on the first call to getInstance or getNative, and both return this same object under
     * different interface types.
     */
    private static Lazy<FileStorageManager> sInstance = Lazy.of(FileStorageManager::new);

    /**
     * Source of every directory path; it is refreshed on settings changes, so paths read later can
     * differ from those read earlier.
     */
    private final FilePathManager mFilePathManager;
    private final MediaStoreManager mMediaStoreManager;
    /**
     * Holds the file access observers that openFileNative registers; each observer is removed
     * again when its file is closed after writing.
     */
    private final FileStorageObserverContainer mFileStorageObserverContainer;

    /**
     * Only this class's Lazy factory and subclasses construct it; the three collaborators are
     * created once and never replaced.
     */
    protected FileStorageManager() {
        mFilePathManager = new FilePathManager();
        mMediaStoreManager = new MediaStoreManager();
        mFileStorageObserverContainer = new FileStorageObserverContainer();
    }

    public static FileStorage getInstance() {
        return sInstance.get();
    }

    /**
     * Package-private so that only code in this package can reach the native-facing methods on the
     * shared instance.
     */
    static FileStorageNative getNative() {
        return sInstance.get();
    }

    /**
     * Treats context initialization like a settings change, so the path manager is refreshed the
     * same way in both cases.
     */
    @Override
    public void onContextInitialized() {
        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        mFilePathManager.onSettingsChanged();
    }

    protected MediaStoreManager getMediaStoreManager() {
        return mMediaStoreManager;
    }

    protected FilePathManager getFilePathManager() {
        return mFilePathManager;
    }

    protected FileStorageObserverContainer getFileStorageObserverContainer() {
        return mFileStorageObserverContainer;
    }

    @Override
    public int openFileNative(String path, boolean tryCreate) {
        File file = new File(path);
        Uri uri;

        if (!file.exists()) {
            if (!tryCreate) {
                return -1;
            }

            // createNative returns null when creation fails or the file appeared meanwhile, and
            // that null leads to the -1 below.
            uri = createNative(file);
        } else {
            uri = getUri(file);
        }

        if (uri == null) {
            return -1;
        }

        int fd = FileUtil.getNativeFileDescriptor(uri, "rw");
        // Measured after any creation, so a freshly created file reads as size 0; a -2 from
        // getFileSizeNative also counts as empty here.
        boolean isEmptyFile = getFileSizeNative(path) <= 0;

        if (fd != -1) {
            // Track writes to empty media store files so their media store entry gets updated.
            if (isEmptyFile && getStorageType(file) == 0) {
                observeNativeFileAccess(path, uri);
            }
        } else if(isEmptyFile) {
            // If the descriptor could not be opened, an empty file is removed so that no
            // zero-length entry is left behind; this also removes an empty file that existed
            // before the call.
            delete(file);
        }

        return fd;
    }

    /**
     * The observer watches the path, passed with the value 10. Every WRITE event marks the entry
     * as being written, and CLOSE_WRITE clears that mark and stops observing, so one observer
     * lives for a single write session.
     */
    private void observeNativeFileAccess(String path, Uri uri) {
        FileStorageObserverContainer.FileAccessObserver observer =
                new FileStorageObserverContainer.FileAccessObserver(path, 10) {
                    @Override
                    public void onFileAccessStateChanged(FileEvent event) {
                        // Events other than WRITE and CLOSE_WRITE are ignored.
                        switch (event) {
                            case WRITE:
                                updateFileNative(uri, true);
                                break;
                            case CLOSE_WRITE:
                                updateFileNative(uri, false);
                                mFileStorageObserverContainer.cancelObserve(path);
                                break;
                        }
                    }
                };

        mFileStorageObserverContainer.observe(observer);
    }

    private void updateFileNative(Uri uri, boolean isWriteStatus) {
        // URIs that do not belong to the media store are skipped, so file-provider and file URIs
        // need no update.
        if (mMediaStoreManager.isMediaStoreUri(uri)) {
            mMediaStoreManager.updateMediaStoreFile(uri, isWriteStatus);
        }
    }

    @Override
    public boolean deleteFileNative(String path) {
        File file = new File(path);
        return delete(file);
    }

    @Override
    public int getFileSizeNative(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return -2;
        }

        Uri uri = getUri(file);
        if (uri == null) {
            return -2;
        }

        int fileSize;
        try (ParcelFileDescriptor pfd = AndroidUtil.getContext().getContentResolver().openFileDescriptor(uri, "r")) {
            fileSize = (int) pfd.getStatSize();
        } catch (Exception e) {
            fileSize = (int) file.length();
        }

        return fileSize;
    }

    /**
     * For type 0 the file is created as a media store entry under the base external folder and the
     * target subfolder, and for other types as a plain file after its parent directories are made.
     * An existing plain file gives null because createNewFile returns false.
     */
    private Uri createNative(File file) {
        try {
            if (getStorageType(file) == 0) {
                FilePathManager.ExternalDirectory baseDirectory = mFilePathManager.getBaseExternalDirectory(file);
                if (baseDirectory == null) {
                    return null;
                }

                String baseFolder = baseDirectory.getName();
                String targetFolderPath = mFilePathManager.getExternalTargetFolder(file);
                return mMediaStoreManager.createMediaStoreFile(file.getName(), FileUtil.getMimeType(file.getName()), baseFolder, targetFolderPath);
            } else {
                FileUtil.makeParentDirs(file);
                return file.createNewFile() ? getUri(file) : null;
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LOG.error("Can't create file " + file.getName() + "due to : " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getBaseDirectory() {
        return mFilePathManager.getBaseDirectory();
    }

    @Override
    public String getAppFilesDirectory() {
        return mFilePathManager.getAppFilesDirectory();
    }

    @Override
    public String getUploadsDirectory() {
        return mFilePathManager.getUploadsDirectory();
    }

    @Override
    public String getDownloadsDirectory() {
        return mFilePathManager.getDownloadsDirectory();
    }

    @Override
    public String getCacheDirectory() {
        return mFilePathManager.getCacheDirectory();
    }

    @Override
    public String getPrivateDataDirectory() {
        return mFilePathManager.getPrivateDataDirectory();
    }

    @Override
    public String getPrivateTempDirectory() {
        return mFilePathManager.getPrivateTempDirectory();
    }

    @Override
    public String getSharedDirectory(String fileName) {
        return mFilePathManager.getSharedDirectory(fileName);
    }

    @Override
    public String getRecordingDirectory(boolean isCall) {
        return mFilePathManager.getRecordingDirectory(isCall);
    }

    /**
     * Gets the directory for a file type specified by the parameters.
     */
    @Override
    public String getStorageDirectory(int targetScreenFlag, MediaType type, int storageType) throws IllegalStateException {
        // Any IllegalStateException from the path manager reaches the caller unchanged.
        return mFilePathManager.getStorageDirectory(targetScreenFlag, type, storageType);
    }

    @Override
    public void takePersistableUriPermission(List<Uri> uris, int mode) {
        // A SecurityException on one URI is logged and the loop goes on with the rest, so one bad
        // URI never blocks the others.
        for (Uri uri : uris) {
            try {
                AndroidUtil.getContext().getContentResolver().takePersistableUriPermission(uri, mode);
            } catch (SecurityException exception) {
                LOG.info(exception.getMessage());
            }
        }
    }

    @Override
    public void releasePersistableUriPermissions(List<Uri> uris, int mode) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();

        // The same per-URI rule applies: a failed release is logged and skipped.
        for (Uri uri : uris) {
            try {
                resolver.releasePersistableUriPermission(uri, mode);
            } catch (SecurityException exception) {
                LOG.info(exception.getMessage());
            }
        }
    }

    @Override
    public void releaseAllPersistableUriPermissions() {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        // Walks every URI permission the app currently holds persistently, whatever mode it was
        // taken with.
        List<UriPermission> uriWithPermissions = resolver.getPersistedUriPermissions();
        for (UriPermission uriPermission : uriWithPermissions) {
            try {
                Uri uri = uriPermission.getUri();
                // Read and write permission flags
                resolver.releasePersistableUriPermission(uri, 3);
            } catch (SecurityException exception) {
                LOG.info(exception.getMessage());
            }
        }
    }

    @Override
    public boolean isEmpty(File file) {
        if (file == null) {
            return true;
        }

        Uri uri = getUri(file);
        if (uri == null) {
            return true;
        }

        long fileSize = getFileSize(uri);
        if (fileSize < 0) {
            fileSize = file.length();
        }
        return fileSize <= 0;
    }

    @Override
    public boolean isUriAccessible(Uri uri) {
        if (uri == null) {
            return false;
        }

        // Probes access by opening and immediately closing a stream; a failure to close still
        // reports the URI as accessible.
        InputStream stream = getInputStream(uri);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {}

            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getFileSize(Uri uri) {
        long fileSize;
        try (ParcelFileDescriptor pfd = AndroidUtil.getContext().getContentResolver().openFileDescriptor(uri, "r")) {
            fileSize = pfd.getStatSize();
        } catch (Exception e) {
            fileSize = -1; // Unknown file size
        }

        return fileSize;
    }

    /**
     * Unlike createNative, this works from a name and a target screen flag rather than a full
     * path. For type 0 it creates a media store entry; for other types the directory is chosen by
     * the media type derived from the file name.
     */
    private Uri create(String fileName, int targetScreenFlag, int storageType) {
        if (storageType == 0) {
            FilePathManager.ExternalDirectory baseDirectory = mFilePathManager.getBaseExternalDirectory(targetScreenFlag, fileName);
            return mMediaStoreManager.createMediaStoreFile(fileName,
                    FileUtil.getMimeType(fileName),
                    baseDirectory.getName(),
                    mFilePathManager.getTargetFolder(targetScreenFlag, storageType));
        } else {
            try {
                MediaType fileType = FileUtil.getMediaType(fileName);
                String filePath = mFilePathManager.getStorageDirectory(targetScreenFlag, fileType, storageType);
                File newFile = new File(filePath, fileName);
                FileUtil.makeParentDirs(newFile);
                // Returns null when a file of that name already exists, so the save methods built
                // on this never overwrite an existing non-media-store file.
                return newFile.createNewFile() ? getUri(newFile) : null;
            } catch (Exception e) {
                LOG.error("Failed to create file : %s ", e.getMessage());
                return null;
            }
        }
    }

    @Override
    public File getFile(String fileName, int targetScreenFlag, int storageType) {
        File file = null;
        MediaType fileType = FileUtil.getMediaType(fileName);
        String targetSubDirectory = mFilePathManager.getTargetFolder(targetScreenFlag, storageType);

        switch (storageType) {
            case 1:
                try {
                    file = new File(mFilePathManager.getStorageDirectory(targetScreenFlag, fileType, 1), fileName);
                } catch (IllegalStateException e) {
                    LOG.error("Failed to get app external folder : %s ", e.getMessage());
                }

                if (file != null && file.exists()) {
                    return file;
                }

                break;

            case 0:
                // A type 0 file is only reported if the media store holds an entry for it and the
                // matching File also exists in the storage directory.
                String relativeFolderPath = mFilePathManager.getMediaStoreRelativePath(fileName, targetScreenFlag);
                Uri uri = mMediaStoreManager.getMediaStoreUri(fileName, relativeFolderPath, fileType);
                if (uri != null) {
                    file = new File(mFilePathManager.getStorageDirectory(targetScreenFlag, fileType, 0), fileName);
                }

                if (file != null && file.exists()) {
                    return file;
                }

                break;

            case 2:
                // Type 2 searches three places in order: the storage directory for the media type,
                // the cache root, and the private data subfolder for the target screen; the first
                // existing match wins.
                file = new File(mFilePathManager.getStorageDirectory(targetScreenFlag, fileType, 2), fileName);

                if (file.exists()) {
                    return file;
                }

                file = new File(FilePathManager.constructPath(mFilePathManager.getCacheDirectory(), fileName));
                if (file.exists()) {
                    return file;
                }

                file = new File(FilePathManager.constructPath(mFilePathManager.getPrivateDataDirectory(), targetSubDirectory, fileName));
                if (file.exists()) {
                    return file;
                }

                break;
        }

        return null;
    }

    @Override
    public Uri save(File file, int targetScreenFlag, int storageType) {
        Uri uri = getUri(file);
        return uri != null ? save(uri, file.getName(), targetScreenFlag, storageType) : null;
    }

    @Override
    synchronized public Uri save(Uri uri, String fileName, int targetScreenFlag, int storageType) {
        if (storageType == 0) {
            FilePathManager.ExternalDirectory baseDirectory = mFilePathManager.getBaseExternalDirectory(targetScreenFlag, fileName);
            return mMediaStoreManager.saveToMediaStore(uri,
                    fileName,
                    baseDirectory.getName(),
                    mFilePathManager.getTargetFolder(targetScreenFlag, storageType));
        } else {
            Uri savedUri = create(fileName, targetScreenFlag, storageType);

            if (savedUri == null) {
                return null;
            }

            if (FileUtil.copy(uri, savedUri)) {
                return savedUri;
            } else {
                delete(fileName, targetScreenFlag, storageType);
                return null;
            }
        }
    }

    @Override
    synchronized public Uri save(InputStream inputStream, String fileName, int targetScreenFlag, int storageType) {
        Uri savedUri = create(fileName, targetScreenFlag, storageType);

        if (savedUri == null) {
            return null;
        }

        try (OutputStream outputStream = getOutputStream(savedUri)) {
            boolean result = FileUtil.copy(inputStream, outputStream);
            if (result) {
                return savedUri;
            } else {
                delete(fileName, targetScreenFlag, storageType);
                return null;
            }
        } catch (IOException e) {
            LOG.error("Failed to save input stream: %s ", e.getMessage());
            return null;
        }
    }

    @Override
    synchronized public boolean save(Uri uri, FileOutputStream outputStream) {
        if (uri == null || outputStream == null) {
            return false;
        }

        try (InputStream inputStream = getInputStream(uri)) {
            return FileUtil.copy(inputStream, outputStream);
        } catch (Exception e) {
            LOG.error("Failed to save into output stream: %s ", e.getMessage());
            return false;
        }
    }

    @Override
    synchronized public boolean saveVirtualFile(Uri uri, FileOutputStream outputStream) {
        if (uri == null || outputStream == null) {
            return false;
        }

        // Reads the URI through a typed asset descriptor instead of a plain input stream.
        try (InputStream inputStream = getInputStreamForVirtualFile(uri)) {
            return FileUtil.copy(inputStream, outputStream);
        } catch (Exception e) {
            LOG.error("Failed to save virtual file: %s ", e.getMessage());
            return false;
        }
    }

    @Override
    synchronized public Uri save(Bitmap bitmap, String fileName, int storageType) {
        if (storageType == 0) {
            return mMediaStoreManager.saveToMediaStore(bitmap, fileName, mFilePathManager.getTargetFolder(0, storageType));
        } else {
            try {
                String path = mFilePathManager.getStorageDirectory(0, MediaType.IMAGE, storageType);
                File file = new File(path, fileName);
                FileUtil.makeParentDirs(file);
                // Both steps must succeed: an existing file makes createNewFile return false, so
                // nothing is written and null is returned.
                return file.createNewFile() && FileUtil.savePhoto(bitmap, file) ? getUri(file) : null;
            } catch (Exception e) {
                LOG.error("Failed to save bitmap: %s ", e.getMessage());
                return null;
            }
        }
    }

    @Override
    public Uri save(byte[] bytes, String fileName, int targetScreenFlag, int storageType) {
        return save(new ByteArrayInputStream(bytes), fileName, targetScreenFlag, storageType);
    }

    @Override
    synchronized public Uri saveToCache(Uri uri, String fileName) {
        File file = createCacheFile(fileName);
        Uri savedUri = getUri(file);

        return savedUri != null && FileUtil.copy(uri, savedUri) ? savedUri : null;
    }

    @Override
    synchronized public Uri saveToCache(File file, String fileName) {
        File savedFile = createCacheFile(fileName);

        // Copies file to file directly and resolves the URI only after a successful copy.
        return savedFile != null && FileUtil.copy(file, savedFile) ? getUri(savedFile) : null;
    }

    @Override
    synchronized public Uri saveToCache(InputStream inputStream, String fileName) {
        // The new cache file is replaced if it already exists, so repeated saves under one name
        // keep only the latest data.
        Uri uri = getUri(createCacheFile(fileName));

        try (OutputStream outputStream = getOutputStream(uri)) {
            if (FileUtil.copy(inputStream, outputStream)) {
                return uri;
            } else {
                return null;
            }
        } catch (IOException e) {
            LOG.error("Failed to save input stream to cache: %s ", e.getMessage());
            return null;
        }
    }

    @Override
    synchronized public Uri saveToCache(byte[] bytes, String fileName) {
        return saveToCache(new ByteArrayInputStream(bytes), fileName);
    }

    @Override
    synchronized public Uri saveToCache(Bitmap bitmap, String fileName) {
        File file = createCacheFile(fileName);

        // The bitmap is written straight to the file, without going through a URI.
        return file != null && FileUtil.savePhoto(bitmap, file) ? getUri(file) : null;
    }

    @Override
    public File createCacheFile(String fileName) {
        File file = new File(FilePathManager.constructPath(mFilePathManager.getCacheDirectory(), fileName));

        // If cache file already exists, we need to delete it as we are about to put a new file data to.
        if (file.exists()) {
            file.delete();
        }

        FileUtil.makeParentDirs(file);
        try {
            return file.createNewFile() ? file : null;
        } catch (Exception e) {
            LOG.error("Failed to create cache file : %s ", e.getMessage());
            return null;
        }
    }

    /**
     * Copies the data of the given URI into a new file in the private storage.
     */
    @Override
    synchronized public Uri saveToPrivateStorage(Uri uri, String fileName, int targetScreenFlag) {
        // createPrivateFile returns null for an existing file, which makes getUri return null, so
        // an existing private file is never overwritten and the call returns null.
        File file = createPrivateFile(fileName, targetScreenFlag);
        Uri savedUri = getUri(file);

        return savedUri != null && FileUtil.copy(uri, savedUri) ? savedUri : null;
    }

    @Override
    public File createPrivateFile(String fileName, int targetScreenFlag) {
        String path = mFilePathManager.getTargetFolder(targetScreenFlag, 2);
        File file = new File(FilePathManager.constructPath(mFilePathManager.getPrivateDataDirectory(), path, fileName));
        FileUtil.makeParentDirs(file);
        try {
            return file.createNewFile() ? file : null;
        } catch (Exception e) {
            LOG.error("Failed to create private file: %s ", e.getMessage());
            return null;
        }
    }

    /**
     * Gets the URI based on the storage type.
     *
     * @param file The file.
     * @return If media store file: its media store URI,
     * else: a FileProvider content URI, or a file URI if the provider can't serve it.
     */
    @Override
    public Uri getUri(File file) {
        // Only existing files resolve, so this never creates anything; use createUri or
        // createNative for that.
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            // A path outside every known storage area makes getStorageType throw; the outer catch
            // turns that into null.
            if (getStorageType(file) == 0) {
                String relativeFolderPath = mFilePathManager.getMediaStoreRelativePath(file);
                if (relativeFolderPath == null) {
                    return null;
                }

                // The media store is looked up by file name, relative folder and media type, so a
                // file with no entry gives null even though it exists on disk.
                return mMediaStoreManager.getMediaStoreUri(file.getName(), relativeFolderPath, FileUtil.getMediaType(file.getName()));
            } else {
                try {
                    return FileProvider.getUriForFile(AndroidUtil.getContext(), FILE_PROVIDER_AUTHORITY, file);
                } catch (IllegalArgumentException e) {
                    // Provider throws exception when the file is not in its specified paths.
                    return Uri.fromFile(file);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the file if it does not exist yet and returns its URI.
     */
    @Override
    public Uri createUri(File file) {
        // Returns a URI only for a newly created file; a null or already existing file gives null.
        if (file != null && !file.exists()) {
            return createNative(file);
        }

        return null;
    }

    @Override
    public InputStream getInputStream(Uri uri) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try {
            return resolver.openInputStream(uri);
        } catch (Exception e) {
            LOG.error("Failed to open input stream: %s ", e.getMessage());
            return null;
        }
    }

    private InputStream getInputStreamForVirtualFile(Uri uri) {
        // Non-virtual URIs and virtual files with no usable MIME type both give null, which
        // saveVirtualFile then passes to the copy.
        if (!FileUtil.isVirtualFile(uri)) {
            return null;
        }

        // Open a specific MIME type file
        String mimeType = FileUtil.getVirtualFileMimeType(uri);
        if (mimeType == null) {
            return null;
        }

        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try {
            // Asks the provider for a typed representation in the chosen MIME type, as a virtual
            // file has no direct byte stream.
            AssetFileDescriptor fileDescriptor = resolver.openTypedAssetFileDescriptor(uri, mimeType, null);
            return fileDescriptor.createInputStream();
        } catch (Exception e) {
            LOG.error("Failed to open input stream for virtual file: %s ", e.getMessage());
            return null;
        }
    }

    @Override
    public FileOutputStream getOutputStream(Uri uri) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try {
            // The resolver's stream is cast to FileOutputStream; a stream of another class raises
            // ClassCastException, which is caught and reported as null.
            return (FileOutputStream) resolver.openOutputStream(uri);
        } catch (Exception e) {
            LOG.error("Failed to open output stream : %s ", e.getMessage());
            return null;
        }
    }

    private boolean deleteFile(File file) {
        // A missing file counts as already deleted.
        if (!file.exists()) {
            return true;
        }

        try {
            // A type 0 file is removed through its media store URI, which returns false if no row
            // was deleted; other types are removed with File.delete.
            if (getStorageType(file) == 0) {
                String relativeFolderPath = mFilePathManager.getMediaStoreRelativePath(file);
                if (relativeFolderPath == null) {
                    return false;
                }

                Uri uri = mMediaStoreManager.getMediaStoreUri(file.getName(), relativeFolderPath, FileUtil.getMediaType(file.getName()));
                return deleteOnMediaStore(uri);
            } else {
                return file.delete();
            }
        } catch (Exception e) {
            LOG.error("Failed to delete file : %s ", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean delete(String fileName, int targetScreenFlag, int storageType) {
        File file = getFile(fileName, targetScreenFlag, storageType);

        return file != null ? delete(file) : true;
    }

    @Override
    public boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            try {
                // Delete all the files first, then deleting the parent directory.
                if (getStorageType(file) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FilePathManager.ExternalDirectory baseDirectory = mFilePathManager.getBaseExternalDirectory(file);
                    if (baseDirectory == null) {
                        return false;
                    }

                    // Builds the selection "relative_path=?" with the folder's relative path as
                    // its one argument.
                    String deleteSelection = String.format("%s=?", MediaStore.MediaColumns.RELATIVE_PATH);
                    String relativeFolderPath = mFilePathManager.getMediaStoreRelativePath(file);
                    String[] deleteSelectionArgs = new String[] {
                            relativeFolderPath,
                    };

                    // The downloads folder uses its own collection URI, and every other base
                    // folder uses the collection for its media type.
                    Uri mediaUri = baseDirectory.getName().equals(Environment.DIRECTORY_DOWNLOADS) ?
                            mMediaStoreManager.getExternalStorageDownloadsUri() :
                            mMediaStoreManager.getExternalStorageUri(baseDirectory.getMediaType());

                    mMediaStoreManager.deleteMediaStoreFile(mediaUri, deleteSelection, deleteSelectionArgs);
                } else {
                    // Only direct children are deleted. A non-empty subdirectory stays behind, and
                    // then the final directory delete returns false.
                    File[] documents = file.listFiles();
                    if (documents != null) {
                        for (File document : documents) {
                            document.delete();
                        }
                    }
                }

                return file.delete();
            } catch (Exception e) {
                LOG.error("Failed to delete file : %s ", e.getMessage());
                return false;
            }
        } else {
            return deleteFile(file);
        }
    }

    /**
     * Deletes the given file from the media store.
     *
     * @param uri The file URI to be deleted.
     * @return True if one or more rows are deleted, false otherwise.
     */
    @Override
    public boolean deleteOnMediaStore(Uri uri) {
        return mMediaStoreManager.deleteMediaStoreFile(uri, null, null) > 0;
    }

    /**
     * Gets the storage type of the file.
     *
     * @param file The file.
     * @return The storage type of the file.
     */
    private int getStorageType(File file) throws IllegalStateException {
        String filePath = file.getPath();

        // Private, cache and temp directories are tested first, so a path matching one of them is
        // type 2 whatever else it contains.
        if (filePath.contains(mFilePathManager.getBaseDirectory()) ||
                filePath.contains(mFilePathManager.getCacheDirectory()) ||
                filePath.contains(mFilePathManager.getPrivateDataDirectory()) ||
                filePath.contains(mFilePathManager.getPrivateTempDirectory())) {
            return 2;
        }

        FilePathManager.ExternalDirectory baseDirectory = mFilePathManager.getBaseExternalDirectory(file);
        if (baseDirectory != null) {
            String filesDir = baseDirectory.getAppExternalPath();

            // The app-specific external path is checked before the general external path, so a
            // path that contains both is classified as 1.
            if (filesDir != null && filePath.contains(filesDir)) {
                return 1;
            } else if (filePath.contains(baseDirectory.getExternalPath())) {
                return 0;
            }
        }

        // Thrown for paths in no known area, or when no base external directory matches the file;
        // callers here catch it and return null or false.
        throw new IllegalStateException("Unsupportable storage type of file or storage not available : " + filePath);
    }

    /**
     * Returns true if the file path lies within the private data directory.
     *
     * @param file The file.
     * @return True if private storage, false otherwise.
     */
    private boolean isPrivateStorageFile(File file) {
        return file.getPath().contains(mFilePathManager.getPrivateDataDirectory());
    }

    @Override
    public String getExpandableRecordingPath(boolean isCall) {
        return mFilePathManager.getExpandableRecordingPath(isCall);
    }
}
