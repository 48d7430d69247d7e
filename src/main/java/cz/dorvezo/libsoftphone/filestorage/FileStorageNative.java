/*
 * Declares the per-path operations, which take a path and report success, size or an int result,
 * alongside getters that return directory paths as strings. The recording and shared directories
 * depend on an argument, a call flag or a file name.
 */
package cz.dorvezo.libsoftphone.filestorage;

/**
 * The file storage operations the native engine calls back into (see {@link FileStorageManager#getNative()}).
 */
public interface FileStorageNative {
    void onContextInitialized();

    int openFileNative(String path, boolean tryCreate);

    boolean deleteFileNative(String path);

    int getFileSizeNative(String path);

    String getBaseDirectory();

    String getAppFilesDirectory();

    String getUploadsDirectory();

    String getDownloadsDirectory();

    String getCacheDirectory();

    String getPrivateDataDirectory();

    String getPrivateTempDirectory();

    String getSharedDirectory(String fileName);

    String getRecordingDirectory(boolean isCall);
}
