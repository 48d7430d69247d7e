/*
 * Runs as a WorkManager job that copies call recordings into a target directory and deletes each
 * source once its copy succeeds. doWork first resolves the target from the input or from the
 * storage. It then collects the sources, either from a directory listing or from FilesMigration's
 * pending list. Next it promotes itself to a foreground job with a notification, and finally moves
 * the files one by one while publishing progress. The job fails when the target cannot be
 * resolved, when it is stopped, or when any single file fails, but files already moved stay moved.
 */
package cz.dorvezo.filestorage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves call recordings to the current recordings location. Input data: {@code storage_type} (a
 * {@link FileStorage} storage type of the target), {@code source_base_path} (a directory whose files
 * are moved; when missing, the recordings picked by the user in {@link FilesMigration} are moved) and
 * {@code target_base_path} (the target directory; when missing, the recordings directory of the storage type).
 * Reports the percentage done as progress {@value #PROGRESS}.
 */
public class RecordingsMigrationWorker extends Worker {
    private static final Log LOG = new Log(RecordingsMigrationWorker.class);

    public static final String NOTIFICATION_CHANNEL_ID = "recordings_migration";
    public static final String PROGRESS = "progress";
    private static final int NOTIFICATION_ID = 0x5245434d;

    public RecordingsMigrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data input = getInputData();
        // When the input has no storage type, the external storage is assumed.
        final int storageType = input.getInt("storage_type", FileStorage.EXTERNAL);
        final String sourceBasePath = input.getString("source_base_path");
        String targetBasePath = input.getString("target_base_path");
        final FileStorage storage = FileStorageManager.getInstance();
        // getStorageDirectory may throw IllegalStateException; the job then fails before touching
        // any file.
        try {
            if (TextUtils.isEmpty(targetBasePath) || targetBasePath.startsWith("%")) { // none, or the engine's %recording(...)% form
                targetBasePath = storage.getStorageDirectory(FileStorage.RECORDINGS, MediaType.AUDIO, storageType);
            }
        } catch (IllegalStateException e) {
            LOG.error(e);
            return Result.failure();
        }

        final List<DocumentFile> sources = new ArrayList<>();
        if (!TextUtils.isEmpty(sourceBasePath)) {
            // Only plain files directly inside the source directory are taken, so subdirectories
            // are skipped. listFiles gives null when the path is not a readable directory, which
            // leaves the list empty.
            final File[] files = new File(sourceBasePath).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        sources.add(DocumentFile.fromFile(file));
                    }
                }
            }
        } else {
            sources.addAll(FilesMigration.getPendingRecordings());
        }

        // Promoted before copying starts. If the system refuses the promotion, showForeground only
        // logs it and the copying goes on in the background.
        showForeground();
        final File targetDir = new File(targetBasePath);
        // When the directory cannot be created, opening each target below throws, so that file
        // counts as failed.
        targetDir.mkdirs();
        boolean success = true;
        for (int i = 0; i < sources.size(); i++) {
            // Checked before each file, so a stop takes effect between files and files already
            // moved are not rolled back.
            if (isStopped()) {
                return Result.failure();
            }
            final DocumentFile source = sources.get(i);
            // A failed file does not end the loop: the remaining files are still tried, and only
            // the final result becomes failure.
            if (!move(storage, source, new File(targetDir, source.getName()))) {
                success = false;
            }
            // Percentage after each file, using integer division: with 3 sources it reports 33, 66
            // and 100. With no sources the loop body never runs, so there is no division by zero.
            setProgressAsync(new Data.Builder().putInt(PROGRESS, (i + 1) * 100 / sources.size()).build());
        }
        LOG.info("Migrated %d recordings to %s, success %b", sources.size(), targetBasePath, success);
        return success ? Result.success() : Result.failure();
    }

    /**
     * Copies the source's bytes through the storage's input stream into target. If the copy
     * throws, the partial target is deleted and the source is kept.
     */
    private boolean move(FileStorage storage, DocumentFile source, File target) {
        final Uri sourceUri = source.getUri();
        if (source.getName() == null) {
            return false;
        }
        try (InputStream in = storage.getInputStream(sourceUri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return false;
            }
            final byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            LOG.warning("Failed to migrate %s: %s", sourceUri, e);
            target.delete();
            return false;
        }
        // Reached only after both streams closed without an exception; the result of this delete
        // does not change the return value.
        source.delete();
        return true;
    }

    private void showForeground() {
        final Context context = getApplicationContext();
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // is allowed, so every run can call this.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.recordings_migration_title), NotificationManager.IMPORTANCE_LOW));
        }
        // An ongoing notification with an indeterminate bar; the exact percentage goes only to the
        // work progress.
        final Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.recordings_migration_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build();
        try {
            setForegroundAsync(new ForegroundInfo(NOTIFICATION_ID, notification));
        } catch (IllegalStateException e) {
            // not allowed to run in the foreground now, keep working in the background
            LOG.warning("Cannot run the migration in the foreground: %s", e);
        }
    }
}
