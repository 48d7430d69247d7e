/*
 * Resolves the directory and MediaStore paths where the library keeps its files: internal app
 * storage, private and cache directories, shared public directories and the app-specific external
 * directories. A content type (a FileStorage constant) chooses both a public base directory,
 * through getBaseExternalDirectory, and a subfolder, through getTargetFolder. A storage type
 * chooses which root the two are joined under in getStorageDirectory. The recording-storage
 * preference sits in a static field that onSettingsChanged refreshes and that the recording
 * lookups read. All joining goes through constructPath, or constructRelativePath for MediaStore
 * relative paths, which differ only in trailing-separator handling.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FilePathManager {
    private static final Log LOG = new Log(FilePathManager.class);
    
    /**
     * Subfolder names appended by the getters and getTargetFolder; appendPathSegments skips any
     * empty name when joining.
     */
    private static final String APP_FILES_FOLDER_NAME = "app_files";
    private static final String UPLOADS_FOLDER_NAME = "uploads";
    private static final String DOWNLOADS_FOLDER_NAME = "downloads";
    private static final String LOGS_FOLDER_NAME = "logs";
    private static final String BACKUP_FOLDER_NAME = "backup";
    private static final String RINGTONES_FOLDER_NAME = "ringtones";
    private static final String QD_FOLDER_NAME = "";
    private static final String NOTIFICATIONS_FOLDER_NAME = "";
    private static final String PREVIEWS_FOLDER_NAME = "previews";
    private static final String DEFAULT_RECORDING_STORAGE_FOLDER_NAME = "recordings";
    
    private static final String MEDIA_FOLDER_NAME = "";
    /**
     * Used as a per-application subfolder under shared public directories, so this app's shared
     * files are grouped under one folder.
     */
    private static final String APP_FOLDER_NAME = AndroidUtil.getApplicationName();

    /**
     * These roots are resolved once, when the class is initialised, from the application context,
     * so AndroidUtil must already hold a context by then; Context.getDir creates the directory if
     * it does not exist.
     */
    private static final String PRIVATE_STORAGE_PATH = AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
    private static final String PRIVATE_STORAGE_TEMP_PATH = AndroidUtil.getContext().getDir("temp", Context.MODE_PRIVATE).getAbsolutePath();
    private static final String INTERNAL_STORAGE_PATH = AndroidUtil.getContext().getFilesDir().getAbsolutePath();
    private static final String INTERNAL_STORAGE_CACHE_PATH = AndroidUtil.getContext().getCacheDir().getAbsolutePath();
    /**
     * Serves as the prefix test in getExternalTargetFolder and as the root of the pre-Q
     * Android/media path in getStorageDirectory.
     */
    private static final String EXTERNAL_STORAGE_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Keyed by Environment DIRECTORY_* name and filled once in the static block; the loops over
     * values() try entries in HashMap order, not in insertion order.
     */
    private static Map<String, ExternalDirectory> mExternalDirs = new HashMap<>();
    private static String recordingStoragePreference;

    static {
        // Each entry pairs a public directory with the media type it holds;
        // getExternalRecordingsDirectory uses that type to accept only AUDIO directories.
        mExternalDirs.put(Environment.DIRECTORY_DCIM, new ExternalDirectory(MediaType.IMAGE, Environment.DIRECTORY_DCIM));
        mExternalDirs.put(Environment.DIRECTORY_PICTURES, new ExternalDirectory(MediaType.IMAGE, Environment.DIRECTORY_PICTURES));
        mExternalDirs.put(Environment.DIRECTORY_MOVIES, new ExternalDirectory(MediaType.VIDEO, Environment.DIRECTORY_MOVIES));
        mExternalDirs.put(Environment.DIRECTORY_MUSIC, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_MUSIC));
        mExternalDirs.put(Environment.DIRECTORY_ALARMS, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_ALARMS));
        mExternalDirs.put(Environment.DIRECTORY_NOTIFICATIONS, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_NOTIFICATIONS));
        mExternalDirs.put(Environment.DIRECTORY_PODCASTS, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_PODCASTS));
        mExternalDirs.put(Environment.DIRECTORY_RINGTONES, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_RINGTONES));
        mExternalDirs.put(Environment.DIRECTORY_DOCUMENTS, new ExternalDirectory(MediaType.APPLICATION, Environment.DIRECTORY_DOCUMENTS));
        mExternalDirs.put(Environment.DIRECTORY_DOWNLOADS, new ExternalDirectory(MediaType.APPLICATION, Environment.DIRECTORY_DOWNLOADS));
    }
    
    /**
     * Marker strings a recording preference may contain; a preference holding either is treated as
     * having no custom folder, so Music and the default recordings folder are used.
     */
    private static final String EXTERNAL_EXPANDABLE_RECORDING_PATH = "%recording(external)%";
    private static final String INTERNAL_EXPANDABLE_RECORDING_PATH = "%recording(internal)%";

    /**
     * Loads the recording preference at construction so later lookups see the current setting.
     */
    FilePathManager() {
        onSettingsChanged();
    }

    /**
     * When Instance.preferences is null the previous value is kept, which is still null if it was
     * never set.
     */
    void onSettingsChanged() {
        if (Instance.preferences != null) {
            recordingStoragePreference = Instance.preferences.recordingStorage.get();
        }
    }

    String getBaseDirectory() {
        return INTERNAL_STORAGE_PATH;
    }

    /**
     * Uploads and downloads nest under this folder, giving <files dir>/app_files/uploads and
     * <files dir>/app_files/downloads.
     */
    String getAppFilesDirectory() {
        return constructPath(getBaseDirectory(), APP_FILES_FOLDER_NAME);
    }

    String getUploadsDirectory() {
        return constructPath(getAppFilesDirectory(), UPLOADS_FOLDER_NAME);
    }

    String getDownloadsDirectory() {
        return constructPath(getAppFilesDirectory(), DOWNLOADS_FOLDER_NAME);
    }

    String getCacheDirectory() {
        return INTERNAL_STORAGE_CACHE_PATH;
    }

    String getPrivateDataDirectory() {
        return PRIVATE_STORAGE_PATH;
    }

    String getPrivateTempDirectory() {
        return PRIVATE_STORAGE_TEMP_PATH;
    }

    /**
     * Appends the application name to the given public directory, for example Pictures becomes
     * <public Pictures path>/<app name>.
     */
    String getSharedDirectory(String publicDirectory) {
        return constructPath(Environment.getExternalStoragePublicDirectory(publicDirectory).getAbsolutePath(), APP_FOLDER_NAME);
    }

    /**
     * asScoped selects shared external storage, otherwise internal storage; if an
     * IllegalArgumentException escapes, it falls back to Music/<app name>/recordings or to
     * recordings under the internal files directory.
     */
    String getRecordingDirectory(boolean asScoped) {
        try {
            return getStorageDirectory(FileStorage.RECORDINGS, MediaType.AUDIO, asScoped ? FileStorage.EXTERNAL : FileStorage.INTERNAL);
        } catch (IllegalArgumentException e) {
            LOG.warning("Was set unsupported file path for recordings, providing default one");
            if (asScoped)
                return constructPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), APP_FOLDER_NAME, DEFAULT_RECORDING_STORAGE_FOLDER_NAME);
            else
                return constructPath(INTERNAL_STORAGE_PATH, DEFAULT_RECORDING_STORAGE_FOLDER_NAME);
        }
    }

    /**
     * The base external directory is resolved before the switch, even for INTERNAL, so an unknown
     * content type throws from getBaseExternalDirectory whatever the storage type. For EXTERNAL
     * the result is the public path plus getTargetFolder, which there already begins with the app
     * name. For INTERNAL it is the files directory plus the bare target folder.
     */
    String getStorageDirectory(int contentType, MediaType mediaType, int storageType) throws IllegalStateException {
        ExternalDirectory externalDirectory = getBaseExternalDirectory(contentType, mediaType);
        switch (storageType) {
            case FileStorage.EXTERNAL:
                return constructPath(externalDirectory.getExternalPath(), getTargetFolder(contentType, storageType));
            case FileStorage.APP_EXTERNAL:
                // Below Android Q, notifications and ringtones are placed under <external
                // root>/Android/media/<application id>/<directory name>/<target>, not under
                // getExternalFilesDir.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (contentType == FileStorage.NOTIFICATIONS || contentType == FileStorage.RINGTONES))
                    return constructPath(EXTERNAL_STORAGE_BASE_PATH, "Android", "media", AndroidUtil.getApplicationId(), externalDirectory.getName(), getTargetFolder(contentType, storageType));

                else {
                    // getExternalFilesDir returns null when that storage is unavailable, so this
                    // is reported as IllegalStateException.
                    if (externalDirectory.getAppExternalPath() == null) {
                        throw new IllegalStateException("App external storage not available.");
                    }
                    return constructPath(externalDirectory.getAppExternalPath(), getTargetFolder(contentType, storageType));
                }
            case FileStorage.INTERNAL:
                return constructPath(INTERNAL_STORAGE_PATH, getTargetFolder(contentType, storageType));
            default:
                throw new IllegalStateException("Wrong storage type provided.");
        }
    }
    
    /**
     * Derives the media type from the file name through FileUtil.getMediaType, then applies the
     * content-type mapping below.
     */
    ExternalDirectory getBaseExternalDirectory(int contentType, String fileName) {
        return getBaseExternalDirectory(contentType, FileUtil.getMediaType(fileName));
    }
    
    /**
     * MEDIA is split by media type, and any type other than image, video or audio goes to
     * Documents. RECORDINGS depends on the user's preference, and any other content type throws
     * IllegalStateException.
     */
    ExternalDirectory getBaseExternalDirectory(int contentType, MediaType mediaType) {
        switch (contentType) {
            case FileStorage.DOWNLOADS: return mExternalDirs.get(Environment.DIRECTORY_DOWNLOADS);
            case FileStorage.MEDIA:
                if (mediaType == MediaType.IMAGE)
                    return mExternalDirs.get(Environment.DIRECTORY_PICTURES);
                else if (mediaType == MediaType.VIDEO)
                    return mExternalDirs.get(Environment.DIRECTORY_MOVIES);
                else if (mediaType == MediaType.AUDIO)
                    return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
                else
                    return mExternalDirs.get(Environment.DIRECTORY_DOCUMENTS);
            case FileStorage.NOTIFICATIONS: return mExternalDirs.get(Environment.DIRECTORY_NOTIFICATIONS);
            case FileStorage.QD_ICON: return mExternalDirs.get(Environment.DIRECTORY_PICTURES);
            case FileStorage.BACKUP:
            case FileStorage.LOGGING: return mExternalDirs.get(Environment.DIRECTORY_DOCUMENTS);
            case FileStorage.RECORDINGS: return getExternalRecordingsDirectory();
            case FileStorage.RINGTONES:  return mExternalDirs.get(Environment.DIRECTORY_RINGTONES);
            default: throw new IllegalStateException("Failed to get base external directory.");
        }
    }

    /**
     * Matches by substring: returns the first entry whose public path, or app-specific path when
     * one exists, occurs anywhere in the file's path, or null if none does. For example, a file at
     * <external root>/Music/App/rec.wav matches the Music entry.
     */
    ExternalDirectory getBaseExternalDirectory(File file) {
        String altPath = file.getPath();
        for (ExternalDirectory externalDir : mExternalDirs.values()) {
            if (altPath.contains(externalDir.getExternalPath())) return externalDir;
            else if (externalDir.getAppExternalPath() != null && altPath.contains(externalDir.getAppExternalPath())) return externalDir;
        }
        return null;
    }

    /**
     * The static preference is read once into a local so that the null check and the later tests
     * all see one value.
     */
    ExternalDirectory getExternalRecordingsDirectory() {
        String recordingStoragePreferenceCopy = FilePathManager.recordingStoragePreference;
        if (recordingStoragePreferenceCopy == null ||
                recordingStoragePreferenceCopy.contains(INTERNAL_EXPANDABLE_RECORDING_PATH)
                || recordingStoragePreferenceCopy.contains(EXTERNAL_EXPANDABLE_RECORDING_PATH))
            return mExternalDirs.get(Environment.DIRECTORY_MUSIC);

        // Picks the first AUDIO directory whose name appears in the preference; for example, a
        // preference pointing into the Ringtones directory returns the Ringtones entry, and no
        // match falls back to Music.
        for (ExternalDirectory externalDirectory : mExternalDirs.values()) {
            if (externalDirectory.getMediaType() == MediaType.AUDIO && recordingStoragePreferenceCopy.contains(externalDirectory.getName()))
                return externalDirectory;
        }
        return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
    }
    
    /**
     * The target folder starts as MEDIA_FOLDER_NAME, which MEDIA and unlisted content types keep.
     * For EXTERNAL storage the chosen folder is prefixed with the app name at the end.
     */
    String getTargetFolder(int contentType, int storageType) {
        String targetFolder = MEDIA_FOLDER_NAME;

        switch (contentType) {
            case FileStorage.DOWNLOADS: targetFolder = DOWNLOADS_FOLDER_NAME; break;
            case FileStorage.LOGGING: targetFolder = LOGS_FOLDER_NAME; break;
            case FileStorage.RECORDINGS:
                String recordingStoragePreferenceCopy = FilePathManager.recordingStoragePreference;

                //Private recording storage is always located in DEFAULT_RECORDING_STORAGE_FOLDER_NAME
                //and thus preference path is available only for recordings target folder.
                if (storageType == FileStorage.EXTERNAL
                        && recordingStoragePreferenceCopy != null
                        && !recordingStoragePreferenceCopy.contains(INTERNAL_EXPANDABLE_RECORDING_PATH)
                        && !recordingStoragePreferenceCopy.contains(EXTERNAL_EXPANDABLE_RECORDING_PATH)) {
                    // This return skips the app-name prefix, so a custom external folder is used
                    // exactly as it sits under its public directory.
                    try {
                        return getExternalTargetFolder(new File(recordingStoragePreferenceCopy));
                    } catch (IllegalArgumentException e) {
                        // On failure the default recordings folder is used instead, and it still
                        // receives the app-name prefix below.
                        LOG.error("Can't retrieve recordings custom external target folder (using default one) due to : " + e.getMessage());
                        targetFolder = DEFAULT_RECORDING_STORAGE_FOLDER_NAME;
                    }
                } else {
                    targetFolder = DEFAULT_RECORDING_STORAGE_FOLDER_NAME;
                }
                break;
            case FileStorage.NOTIFICATIONS: targetFolder = NOTIFICATIONS_FOLDER_NAME; break;
            case FileStorage.BACKUP: targetFolder = BACKUP_FOLDER_NAME; break;
            case FileStorage.QD_ICON: targetFolder = QD_FOLDER_NAME; break;
            case FileStorage.RINGTONES: targetFolder = RINGTONES_FOLDER_NAME; break;
        }

        // On shared external storage the files are kept inside the application's own folder.
        if (storageType == FileStorage.EXTERNAL)
            return constructPath(APP_FOLDER_NAME, targetFolder);
        else
            return targetFolder;
    }
    
    /**
     * Returns the folder of a file relative to its public directory. For a directory <external
     * root>/Music/App/Calls, removing the Music path leaves /App/Calls, and the separator trimming
     * gives App/Calls.
     */
    String getExternalTargetFolder(File file) throws IllegalArgumentException {
        if (!file.getPath().contains(EXTERNAL_STORAGE_BASE_PATH))
            throw new IllegalArgumentException("is not external file");

        ExternalDirectory externalDirectory = getBaseExternalDirectory(file);
        if (externalDirectory == null)
            throw new IllegalArgumentException("file path contains not accessible base directory");
            
        // A path that does not exist is not a directory, so its last segment is treated as a file
        // name only when it has an extension.
        String filePath = file.getAbsolutePath().replace(externalDirectory.getExternalPath(), "");
        if (!(file.isDirectory()) && !TextUtils.isEmpty(FileUtil.getFileExtension(file.getName())))
            filePath = filePath.replace(file.getName(), "");
        // Strips at most one leading and one trailing separator so the result can be joined as a
        // middle segment.
        StringBuilder sb = new StringBuilder(filePath);
        if (sb.toString().startsWith(File.separator))
            sb.deleteCharAt(0);
        if (sb.toString().endsWith(File.separator))
            sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * From Android Q, returns a MediaStore relative path such as Music/App/Calls/, with a trailing
     * separator, or null when the file lies outside every known directory or its folder cannot be
     * derived. Before Q it returns the absolute path.
     */
    String getMediaStoreRelativePath(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ExternalDirectory externalDir = getBaseExternalDirectory(file);
            if (externalDir == null) return null;
            try {
                final String relPath = getExternalTargetFolder(file);
                return constructRelativePath(externalDir.getName(), relPath);
            } catch (IllegalArgumentException e) {
                LOG.error("Can't retrieve relative path of shared storage for file " + file.getName() + "due to : " + e.getMessage());
                return null;
            }
        } else return file.getAbsolutePath();
    }
    
    /**
     * Builds the location for a new file of the given content type. From Q it gives a relative
     * path like Music/<app name>/recordings/; before Q it gives the absolute path including the
     * file name.
     */
    String getMediaStoreRelativePath(String fileName, int contentType) {
        ExternalDirectory externalDirectory = getBaseExternalDirectory(contentType, fileName);
        String targetFolder = getTargetFolder(contentType, FileStorage.EXTERNAL);

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                constructRelativePath(externalDirectory.getName(), targetFolder):
                constructPath(externalDirectory.getExternalPath(), targetFolder, fileName);
    }
    
    /**
     * Joins the non-empty segments and then drops one trailing separator. For ("a", "b", "") the
     * join gives a/b/, because a separator follows b before the skipped last segment, and the
     * result is a/b.
     */
    public static String constructPath(String ... pathSegments) {
        StringBuilder res = new StringBuilder();
        appendPathSegments(res, pathSegments);
        if (res.toString().endsWith(File.separator))
            res.deleteCharAt(res.length()-1);
        return res.toString();
    }

    /**
     * Same joining, but it guarantees a trailing separator, the form returned as MediaStore
     * relative paths: ("Music", "App/rec") gives Music/App/rec/.
     */
    static String constructRelativePath(String ... pathSegments) {
        StringBuilder res = new StringBuilder();
        appendPathSegments(res, pathSegments);
        if (!res.toString().endsWith(File.separator))
            res.append(File.separator);
        return res.toString();
    }

    /**
     * A separator follows each non-empty segment except the one at the last index, even when that
     * last segment is empty.
     */
    private static void appendPathSegments(StringBuilder res, String ... pathSegments) {
        for (int i = 0; i < pathSegments.length; ++i) {
            if (!TextUtils.isEmpty(pathSegments[i])) {
                res.append(pathSegments[i]);
                if (i < pathSegments.length - 1)
                    res.append(File.separator);
            }
        }
    }

    /**
     * Returns one of the marker strings that the recording lookups treat as "no custom folder".
     */
    String getExpandableRecordingPath(boolean canUseExternal) {
        return canUseExternal ? EXTERNAL_EXPANDABLE_RECORDING_PATH : INTERNAL_EXPANDABLE_RECORDING_PATH;
    }

    /**
     * Describes one shared public directory. Its public path is computed once in the constructor,
     * while the app-specific path is looked up again on every call.
     */
    public static class ExternalDirectory {
        private final MediaType mMediaType;
        private final String mName;
        private final String mExternalPath;
        public ExternalDirectory(MediaType mediaType, String directoryName) {
            this.mMediaType = mediaType;
            this.mName = directoryName;
            this.mExternalPath = Environment.getExternalStoragePublicDirectory(directoryName).getPath();
        }

        public MediaType getMediaType() {
            return mMediaType;
        }

        public String getName() {
            return mName;
        }

        public String getExternalPath() {
            return mExternalPath;
        }

        public String getAppExternalPath() {
            // getExternalFilesDir can return null when external storage is unavailable, which is
            // why callers check this result for null.
            final File path = AndroidUtil.getContext().getExternalFilesDir(mName);
            return path != null ? path.getPath() : null;
        }
    }
}
