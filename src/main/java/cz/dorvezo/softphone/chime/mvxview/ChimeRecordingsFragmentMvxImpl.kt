/*
 * Recordings-list view: it builds a ChimeRecordingsAdapter from the two download lookups passed in
 * by the caller, a date pattern and itself as listener, and passes play and download taps to every
 * registered listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeRecordingsAdapter
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.DownloadState

class ChimeRecordingsFragmentMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    nextPageAvailable: Boolean,
    getDownloadState: (url: String, fileName: String) -> DownloadState,
    getDownloadProgress: (url: String) -> Int
) : BaseMeetingsFragmentViewMvxImpl<ChimeRecording, ChimeRecordingsFragmentMvx.Listener>(
    inflater, container, nextPageAvailable, R.string.chime_recordings_empty
), ChimeRecordingsFragmentMvx, ChimeRecordingsAdapter.Listener {

    override val adapter: ChimeBaseMeetingAdapter<ChimeRecording> =
        ChimeRecordingsAdapter(context, this, getDownloadState, getDownloadProgress, DATE_FORMAT)

    /**
     * This block comes after the adapter property, so the adapter is assigned before attachAdapter
     * runs.
     */
    init {
        attachAdapter()
    }

    override fun notifyUpdate() {
        // Marks every row from position 0 up to the adapter's size as changed, so RecyclerView
        // rebinds each row and it can show the current download state and progress.
        adapter.notifyItemRangeChanged(0, adapter.getSize())
    }

    override fun onPlayRecordingClicked(title: String, filename: String) {
        listeners.forEach { it.onPlayRecordingClicked(title, filename) }
    }

    override fun onDownloadRecordingClicked(url: String, filename: String) {
        listeners.forEach { it.onDownloadRecordingClicked(url, filename) }
    }

    companion object {
        /**
         * Day, short month name, year, then 24-hour time, handed to the adapter.
         */
        private const val DATE_FORMAT = "dd MMM yyyy - HH:mm"
    }
}
