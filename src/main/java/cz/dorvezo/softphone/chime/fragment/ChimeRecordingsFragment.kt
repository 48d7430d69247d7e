/*
 * Shows the user's Chime meeting recordings, downloads them to cache storage and opens downloaded
 * ones for playback. The presenter loads pages of recordings and reports back through its
 * listener; the view reads each row's state and percentage through the two callbacks it is given.
 * progressMap is the shared state: an entry exists only while a download is in flight, and
 * getDownloadState turns its presence, or a file found in storage, into DOWNLOADING, COMPLETE or
 * NOT_STARTED. Once notifyUpdate runs, it redraws the view every second until the view is gone.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.chime.RecordingPlaybackActivity
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.DownloadState
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentMvxImpl
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentPresenter
import cz.dorvezo.util.DateTimeFormatter
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.ToastUtil
import java.util.concurrent.TimeUnit

/**
 * The fragment where a user can manage their Chime meeting recordings.
 */
class ChimeRecordingsFragment : BaseMeetingsFragment<ChimeRecording>(),
    ChimeRecordingsFragmentMvx.Listener,
    ChimeRecordingsFragmentPresenter.Listener {

    /**
     * Set in onCreateView, so it must not be touched before the view is created.
     */
    private lateinit var chimeRecordingsFragmentMvx: ChimeRecordingsFragmentMvx

    private val recordingsPresenter = ChimeRecordingsFragmentPresenter()
    private val storagePermission = Permissions.STORAGE

    /**
     * Maps a recording URL to its download percentage (0–100), with one entry per download in
     * progress.
     */
    private val progressMap = mutableMapOf<String, Int>()

    /**
     * Created once, so that each removeCallbacks call matches the exact instance that was posted.
     */
    var notifyUpdateRunnable: Runnable

    init {
        // Registered at construction, before any view exists; notifyUpdate guards against
        // responses that arrive without a view.
        recordingsPresenter.registerListener(this)

        notifyUpdateRunnable = Runnable {
            notifyUpdate()
        }
    }

    override fun getItems(): List<ChimeRecording> {
        // Returns a copy, so the list handed back does not change when the presenter's collection
        // changes.
        return recordingsPresenter.getRecordings().toList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes the availability of a next page as it stands now, before loadRecordings below has
        // fetched anything.
        chimeRecordingsFragmentMvx = ChimeRecordingsFragmentMvxImpl(
            inflater,
            container,
            recordingsPresenter.isNextPageAvailable(),
            this::getDownloadState,
            this::getDownloadProgress
        )
        setBaseView(chimeRecordingsFragmentMvx)
        chimeRecordingsFragmentMvx.registerListener(this)

        recordingsPresenter.loadRecordings()

        return chimeRecordingsFragmentMvx.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the once-a-second refresh loop that notifyUpdate keeps re-posting.
        AndroidUtil.handler.removeCallbacks(notifyUpdateRunnable)
    }

    override fun onSwipeRefresh() {
        recordingsPresenter.refreshRecordings()
    }

    override fun loadNextPage() {
        recordingsPresenter.loadNextPage()
    }

    override fun getErrorRes(): Int {
        return R.string.chime_meeting_cant_fetch_recordings
    }

    override fun onDownloadRecordingClicked(url: String, filename: String) {
        // The request callback runs once per permission string, so the download starts only after
        // every permission in the group has been granted.
        var grantedPermissionCount = 0
        storagePermission.request { _, status ->
            if (status.isGranted) grantedPermissionCount++
            if (grantedPermissionCount ==
                storagePermission.permissionStrings.size
            ) {
                val fileName = FileStorageManager.getInstance()
                    .createCacheFile(filename)
                // Clears any file already at that cache path, so the download starts from an empty
                // file.
                fileName.delete()
                // Runs on any StatusInfo outcome. It drops the progress entry, so the row falls
                // back to a state based on whether the file exists.
                val downloadCallback: (StatusInfo) -> Unit = {
                    progressMap.remove(url)
                    notifyUpdate()
                }
                // Adding the entry first makes the row show DOWNLOADING right away.
                progressMap[url] = 0
                notifyUpdate()
                ChimeMeetingHandler.getInstance().downloadRecording(
                    url, fileName,
                    downloadCallback,
                    { downloaded: Long, total: Long ->
                        progressMap[url] =
                            if (total > 0) (downloaded * 100 / total).toInt() else 0
                    }
                )
            }
        }
    }

    override fun onPlayRecordingClicked(title: String, filename: String) {
        val file = FileStorageManager.getInstance().getFile(filename, 0, 2)
        val intent = Intent(activity, RecordingPlaybackActivity::class.java)
        // The extra is null when storage finds no file under that name.
        intent.putExtra("recording_path", file?.absolutePath)
        startActivity(intent)
    }

    private fun notifyUpdate() {
        // Removing before re-posting keeps only one pending refresh, however often this is called.
        AndroidUtil.handler.removeCallbacks(notifyUpdateRunnable)
        if (view == null) return

        chimeRecordingsFragmentMvx.notifyUpdate()

        // Re-posts itself, so the refresh repeats every second while the view exists.
        AndroidUtil.handler.postDelayed(notifyUpdateRunnable, 1000L)
    }

    override fun onGetRecordingsResponse(recordings: Collection<ChimeRecording>, nextPageAvailable: Boolean) {
        onRefreshed(recordings, nextPageAvailable)

        // If there is one recording expiring between 1-3 days, let the user know
        var minimumDays = Long.MAX_VALUE
        recordings.forEach { recording ->
            val today = DateTimeFormatter.getDateBoundaries().yesterday
            // Whole days are counted from the yesterday boundary and truncated. For example, 2.7
            // days gives 2.
            val timeDiff = recording.expiresAt.toMilliseconds() - today.time
            val daysUntilExpiration = TimeUnit.MILLISECONDS.toDays(timeDiff)
            val downloadState = getDownloadState(recording.url, recording.fileName)
            // Only recordings not yet downloaded that expire within 1–3 days count. The smallest
            // such value is kept.
            if (downloadState == DownloadState.NOT_STARTED &&
                1L <= daysUntilExpiration && daysUntilExpiration < 4L
                && daysUntilExpiration < minimumDays
            ) {
                minimumDays = daysUntilExpiration
            }
        }

        // minimumDays stays at Long.MAX_VALUE when no recording qualified, so no toast is shown.
        // For example, values of 3 and 2 give a toast with "2".
        if (minimumDays in 1..3) {
            val msg = getString(R.string.chime_meeting_recordings_expiry_msg,
                minimumDays.toString()
            )
            ToastUtil.longToast(msg)
        }
    }

    override fun onError(error: String) {
        handleFailure(error)
    }

    private fun getDownloadProgress(recordingUrl: String): Int {
        return progressMap[recordingUrl] ?: 0
    }

    private fun getDownloadState(url: String, fileName: String): DownloadState {
        // An in-flight download takes priority over a file that is already on disk.
        return if (progressMap.containsKey(url)) {
            DownloadState.DOWNLOADING
        } else if (FileStorageManager.getInstance().getFile(fileName, 0, 2) == null) {
            DownloadState.NOT_STARTED
        } else {
            DownloadState.COMPLETE
        }
    }
}
