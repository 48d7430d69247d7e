/*
 * Recordings-list view contract that adds a refresh of all rows and play and download callbacks to
 * the shared meetings-list view.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeRecording

/**
 * The list of the user's meeting recordings, with their download progress.
 */
interface ChimeRecordingsFragmentMvx : BaseMeetingsFragmentViewMvx<ChimeRecording>,
    ObservableViewMvx<ChimeRecordingsFragmentMvx.Listener> {

    /**
     * Redraws every row so that its current download state shows.
     */
    fun notifyUpdate()

    interface Listener : BaseMeetingsFragmentViewMvx.Listener {
        fun onPlayRecordingClicked(title: String, filename: String)

        fun onDownloadRecordingClicked(url: String, filename: String)
    }
}
