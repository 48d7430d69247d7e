/*
 * Gives the app one shared entry point for recordings storage while recordings move to new
 * locations. Path queries go straight to the engine's FileStorageManager. Migration calls go to a
 * single FilesMigration owned by the singleton. MigrationListener turns WorkManager updates of
 * RecordingsMigrationWorker into progress and completion callbacks.
 */
package cz.dorvezo.filestorage;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.util.List;

/**
 * Access to the file storage that knows about the migration of the recordings to the new storage locations.
 */
public final class MigrationAwareFileStorageManager {
    private static MigrationAwareFileStorageManager sInstance;

    private final FilesMigration mFilesMigration = new FilesMigration();

    private MigrationAwareFileStorageManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and with it only one
     * FilesMigration.
     */
    public static synchronized MigrationAwareFileStorageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MigrationAwareFileStorageManager();
        }
        return sInstance;
    }

    public String getExpandableRecordingPath(boolean canUseExternal) {
        return FileStorageManager.getInstance().getExpandableRecordingPath(canUseExternal);
    }

    public void migrateExternalRecordings(List<DocumentFile> pendingRecordings, @Nullable MigrationListener migrationListener) {
        mFilesMigration.migrateExternalRecordings(pendingRecordings, migrationListener);
    }

    public boolean checkUserPendingMigration() {
        return mFilesMigration.checkUserPendingMigration();
    }

    public abstract static class MigrationListener implements Observer<WorkInfo> {
        private final LifecycleOwner mLifecycleOwner;

        /**
         * The owner is only stored and handed out by getLifecycleOwner; nothing in this class
         * observes with it.
         */
        public MigrationListener(LifecycleOwner lifecycleOwner) {
            mLifecycleOwner = lifecycleOwner;
        }

        public LifecycleOwner getLifecycleOwner() {
            return mLifecycleOwner;
        }

        @Override
        public void onChanged(WorkInfo workInfo) {
            if (workInfo == null) {
                return;
            }
            if (workInfo.getState().isFinished()) {
                onComplete(workInfo.getState() == WorkInfo.State.SUCCEEDED);
            } else {
                onProgress(workInfo.getProgress().getInt(RecordingsMigrationWorker.PROGRESS, 0));
            }
        }

        public abstract void onProgress(int progress);

        public abstract void onComplete(boolean success);
    }
}
