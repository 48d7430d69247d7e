/*
 * Schedules WorkManager jobs that move call recordings to the current recording storage. One kind
 * moves them from the app's legacy internal recordings folder, the other from a given list of
 * external documents. Both kinds are enqueued under one unique work name with APPEND_OR_REPLACE,
 * so a new request chains after a running one instead of running beside it, and tags tell the two
 * kinds apart. The external list is kept in a static field that is filled before its job is
 * enqueued. A forever-observer on the tagged work empties that list when an external job finishes,
 * then detaches once no tagged job is left unfinished.
 */
package cz.dorvezo.filestorage;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.filestorage.FilePathManager;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FilesMigration {

    private static final String RECORDINGS_MIGRATION_WORK_EXTERNAL = "recordings_migration_external";
    private static final String RECORDINGS_MIGRATION_WORK_INTERNAL = "recordings_migration_internal";
    private static final String RECORDINGS_MIGRATION_WORK_NAME = "recordings_migration";
    private static final String LEGACY_RECORDINGS_PATH;

    static {
        // Built once at class load from the app's files directory, the application name and
        // "recordings", so a context must already be available when this class is first touched.
        LEGACY_RECORDINGS_PATH = FilePathManager.constructPath(AndroidUtil.getContext().getFilesDir().getAbsolutePath(), AndroidUtil.getApplicationName(), "recordings");
    }

    /**
     * Volatile covers only the reference; the list itself is refilled in place by
     * migrateExternalRecordings and emptied by clearPendingRecordings, never replaced.
     */
    static volatile List<DocumentFile> sPendingRecordings = new ArrayList<>();

    /**
     * Stops a second observer being registered while one is attached; it is reset when the
     * observer detaches, so the next migration registers a fresh one.
     */
    private boolean mIsWorkObserved;
    private final WorkQuery mWorkQuery = WorkQuery.Builder.fromTags(Arrays.asList(RECORDINGS_MIGRATION_WORK_EXTERNAL, RECORDINGS_MIGRATION_WORK_INTERNAL)).build();

    static synchronized List<DocumentFile> getPendingRecordings() {
        return sPendingRecordings;
    }

    void clearPendingRecordings() {
        sPendingRecordings.clear();
    }

    private void initWorkObserver() {
        if (mIsWorkObserved) {
            return;
        }
        mIsWorkObserved = true;
        WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        // Removing old finished work records keeps them out of the list the observer checks.
        workManager.pruneWork();
        LiveData<List<WorkInfo>> workInfos = workManager.getWorkInfosLiveData(mWorkQuery);
        // keep observing the work infos to know when to remove the observer
        workInfos.observeForever(new Observer<List<WorkInfo>>() {

            boolean isAllDone;

            @Override
            public void onChanged(List<WorkInfo> infoList) {
                // An empty or null list does not detach the observer, so it keeps waiting, for
                // example until a newly enqueued request appears.
                if (infoList == null || infoList.isEmpty()) {
                    return;
                }
                // A finished external job empties the pending list whatever its outcome; the
                // observer detaches only when every listed job is finished.
                isAllDone = true;
                for (WorkInfo workInfo : infoList) {
                    if (workInfo.getState().isFinished()) {
                        if (workInfo.getTags().contains(RECORDINGS_MIGRATION_WORK_EXTERNAL)) {
                            clearPendingRecordings();
                        }
                    } else {
                        isAllDone = false;
                    }
                }

                if (isAllDone) {
                    workInfos.removeObserver(this);
                    mIsWorkObserved = false;
                }
            }
        });
    }

    public void migrateInternalLegacyFiles() {
        File legacyRecordings = new File(LEGACY_RECORDINGS_PATH);
        // listFiles returns null when the path is missing or not a directory, so migration starts
        // only for an existing folder with at least one entry.
        if (legacyRecordings.listFiles() != null && legacyRecordings.listFiles().length > 0) {
            migrateInternalRecordings();
        }
    }

    /**
     * Blocks on the query result, and any exception is swallowed and treated as no work. The
     * answer is decided by the first unfinished entry: true if tag is null or that entry carries
     * it, otherwise false.
     */
    public boolean isMigrationInProgress(@Nullable String tag) {
        WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        List<WorkInfo> workInfos = null;
        try {
            workInfos = workManager.getWorkInfos(mWorkQuery).get();
        } catch (Exception ignored) {
        }

        if (workInfos == null || workInfos.isEmpty()) {
            return false;
        }

        // find if the target migration is in progress
        for (WorkInfo workInfo : workInfos) {
            if (workInfo.getState().isFinished()) {
                continue;
            }

            if (tag != null && !workInfo.getTags().contains(tag)) {
                return false;
            }

            return true;
        }

        return false;
    }

    public boolean checkUserPendingMigration() {
        // Returns true only when the saved path contains neither expandable recording path and at
        // least one call event has a recording. If there is no such event, the preference is reset
        // to the expandable path for true.
        String savedPath = Instance.preferences.recordingStorage.get();
        if (!savedPath.contains(FileStorageManager.getInstance().getExpandableRecordingPath(true)) && !savedPath.contains(FileStorageManager.getInstance().getExpandableRecordingPath(false))) {
            // the storage path was changed by the user, check whether there are recordings to migrate
            CallEventQuery callEventQuery = new CallEventQuery();
            EventPaging eventPaging = new EventPaging();
            callEventQuery.withRecording = true;
            // Only totalCount is read, so fetching a single event is enough.
            eventPaging.limit = 1;
            int totalRecordings = Instance.Events.fetch(callEventQuery, eventPaging).totalCount;
            if (totalRecordings > 0) {
                return true;
            } else {
                // no recordings saved, so restore the expandable path
                Instance.preferences.recordingStorage.reset();
                Instance.preferences.recordingStorage.set(FileStorageManager.getInstance().getExpandableRecordingPath(true));
            }

        }
        return false;
    }

    private void migrateInternalRecordings() {
        if (isMigrationInProgress(RECORDINGS_MIGRATION_WORK_INTERNAL)) {
            return;
        }
        initWorkObserver();
        WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        // The internal job gets storage type 2 and a source path; the external job below gets type
        // 0 and a target path.
        Data input = new Data.Builder()
                .putInt("storage_type", 2)
                .putString("source_base_path", LEGACY_RECORDINGS_PATH)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RecordingsMigrationWorker.class)
                .addTag(RECORDINGS_MIGRATION_WORK_INTERNAL)
                .setInputData(input)
                .build();

        // APPEND_OR_REPLACE appends to an existing chain with this name, or replaces it if that
        // chain has failed or was cancelled.
        workManager.enqueueUniqueWork(RECORDINGS_MIGRATION_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
    }

    public void migrateExternalRecordings(List<DocumentFile> pendingRecordings, @Nullable MigrationAwareFileStorageManager.MigrationListener migrationListener) {
        if (isMigrationInProgress(RECORDINGS_MIGRATION_WORK_EXTERNAL)) {
            // a migration is already running, no need to start a new one
            return;
        }
        initWorkObserver();

        // The list is emptied and refilled before enqueuing, so it holds only the new documents by
        // the time the job can run.
        clearPendingRecordings();
        sPendingRecordings.addAll(pendingRecordings);

        // The target is read once, at enqueue time, so a later change of the preference does not
        // affect this job.
        String targetPath = Instance.preferences.recordingStorage.get();
        WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        Data input = new Data.Builder()
                .putInt("storage_type", 0)
                .putString("target_base_path", targetPath)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RecordingsMigrationWorker.class)
                .addTag(RECORDINGS_MIGRATION_WORK_EXTERNAL)
                .setInputData(input)
                .build();

        workManager.enqueueUniqueWork(RECORDINGS_MIGRATION_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
        if (migrationListener != null) {
            // The listener follows only this request, and because the LiveData is bound to its
            // lifecycle owner, the listener is removed automatically when that owner is destroyed.
            workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(migrationListener.getLifecycleOwner(), migrationListener);
        }
    }
}
