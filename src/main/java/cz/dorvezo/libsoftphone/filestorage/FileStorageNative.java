package cz.dorvezo.libsoftphone.filestorage;

/**
 * The file storage operations the native engine calls back into (see {@link FileStorageManager#getNative()}).
 */
public interface FileStorageNative {
    void onContextInitialized();

    /**
     * Opens the file at the given path for reading and writing.
     *
     * @param tryCreate create the file when it does not exist yet
     * @return a detached native file descriptor, or -1 on failure
     */
    int openFileNative(String path, boolean tryCreate);

    boolean deleteFileNative(String path);

    /**
     * @return the size of the file in bytes, or -2 when the file does not exist
     */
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
