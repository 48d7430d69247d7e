/*
 * Shows meeting recordings with a title, an expiry line, a creation date and download controls.
 * The caller supplies two lambdas that report download state and progress per URL, so the adapter
 * keeps no download state of its own. Each bind reads the state once. The recording's
 * RecordingState sets the look and clickability of the download controls, and the DownloadState
 * decides which controls are visible and whether progress is drawn.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeRecordingItemBinding
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.DownloadState
import cz.dorvezo.softphone.chime.data.RecordingState

import java.text.SimpleDateFormat
import java.util.Locale

class ChimeRecordingsAdapter(
  private val context: Context,
  private val listener: Listener,
  private val getDownloadState: (url: String, fileName: String) -> DownloadState,
  private val getDownloadProgress: (url: String) -> Int,
  dateFormat: String) :

  ChimeBaseMeetingAdapter<ChimeRecording>(context, listener, dateFormat) {
  /**
   * Formats with the device's default locale, read once when the adapter is built.
   */
  private val expiryDateFormat = SimpleDateFormat("dd MMM - HH:mm", Locale.getDefault())

  override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
    return ChimeBaseMeetingViewHolder(
      ChimeRecordingItemBinding.inflate(LayoutInflater.from(context), parent, false),
    )
  }

  override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
    val recording = items[position]
    val title = recording.meetingName.ifEmpty { recording.meetingId.toString() }
    val viewBinding = holder.viewBinding as ChimeRecordingItemBinding
    val date = dateTimeFormat.format(recording.createdAt.toDate())
    val downloadState = getDownloadState(recording.url, recording.fileName)

    viewBinding.mainTextView.text = title
    viewBinding.expiryDateView.text =
      context.getString(
        R.string.chime_meeting_recordings_expire_at,
        expiryDateFormat.format(recording.expiresAt.toDate()))
    // While the download has not started, a fixed string from resources is appended after the
    // date. In every other state only the date is shown.
    viewBinding.secondaryTextView.text =
      if (downloadState == DownloadState.NOT_STARTED) {
        date + context.getString(R.string.chime_meeting_recording_date_format_concat)
      } else {
        date
      }

    viewBinding.playRecordingView.setOnClickListener {
      listener.onPlayRecordingClicked(recording.meetingName, recording.fileName)
    }

    // Both the text and the icon download views start the same download call.
    viewBinding.downloadView.setOnClickListener {
      listener.onDownloadRecordingClicked(recording.url, recording.fileName)
    }

    viewBinding.downloadRecordingView.setOnClickListener {
      listener.onDownloadRecordingClicked(recording.url, recording.fileName)
    }

    // This runs after the click listeners are set. Android's setOnClickListener makes a view
    // clickable, so the isClickable = false written here for unready or failed recordings only
    // sticks because it comes later.
    this.updateRecordState(viewBinding, recording.state)
    this.updateViewsVisibility(viewBinding, downloadState)

    // Progress is only pushed while downloading, with animation on. In other states the bar is
    // hidden by updateViewsVisibility, so its stale value is not seen.
    if (downloadState == DownloadState.DOWNLOADING) {
      viewBinding.downloadProgress.setProgressCompat(
        getDownloadProgress(recording.url),
        true,
      )
    }
  }

  /**
   * NOT_STARTED shows both download views, DOWNLOADING shows the progress bar and COMPLETE shows
   * the play button. A state matching none of these hides all four.
   */
  private fun updateViewsVisibility(
    binding: ChimeRecordingItemBinding,
    downloadState: DownloadState) {
    updateViewVisibility(binding.downloadView, downloadState == DownloadState.NOT_STARTED)
    updateViewVisibility(
      binding.downloadRecordingView,
      downloadState == DownloadState.NOT_STARTED,
    )
    updateViewVisibility(binding.downloadProgress, downloadState == DownloadState.DOWNLOADING)
    updateViewVisibility(binding.playRecordingView, downloadState == DownloadState.COMPLETE)
  }

  private fun updateViewVisibility(view: View, visible: Boolean) {
    when {
      visible -> view.visibility = View.VISIBLE
      !visible -> view.visibility = View.GONE
    }
  }

  /**
   * Starts from the ready look: download icon, download text, normal colour, full opacity and
   * clickable. Only two groups of states change it. Starting, Started and Processing dim the icon
   * to a quarter opacity, show the processing text and disable clicks. Error and Unknown show the
   * error icon, error text and error colour, with clicks disabled. Any other state keeps the
   * defaults.
   */
  private fun updateRecordState(binding: ChimeRecordingItemBinding, state: RecordingState) {
    var downloadIcon = AndroidUtil.getDrawable(R.drawable.ic_file_recording_download)
    var downloadText = AndroidUtil.getResources().getString(R.string.download)
    var textColor =
      AndroidUtil.getColor(R.color.chime_meeting_recording_download_color)
    var canDownload = true
    var iconAlpha = 1f

    when (state) {
      RecordingState.Starting,
      RecordingState.Started,
      RecordingState.Processing -> {
        iconAlpha = .25f
        canDownload = false
        downloadText =
          AndroidUtil.getResources()
            .getString(R.string.chime_meeting_recording_download_processing)
      }
      RecordingState.Error,
      RecordingState.Unknown -> {
        canDownload = false
        downloadIcon =  AndroidUtil.getDrawable(R.drawable.ic_error_image)
        downloadText =  AndroidUtil.getResources().getString(R.string.error)
        textColor =
          AndroidUtil.getColor(
            R.color.chime_meeting_recording_download_error_color)
      }
      else -> {
      }
    }

    // Every field is written on each bind, so a recycled row never keeps an earlier recording's
    // look.
    binding.downloadView.text = downloadText
    binding.downloadView.isClickable = canDownload
    binding.downloadView.setTextColor(textColor)

    binding.downloadRecordingView.alpha = iconAlpha
    binding.downloadRecordingView.isClickable = canDownload
    binding.downloadRecordingView.setImageDrawable(downloadIcon)
  }

  interface Listener : ChimeBaseMeetingAdapter.Listener {
    fun onPlayRecordingClicked(title: String, filename: String)

    fun onDownloadRecordingClicked(url: String, filename: String)
  }
}
