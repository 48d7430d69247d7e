/*
 * Builds the meeting's bottom bar of mic, video, record, more and end buttons, sets their starting
 * icons and forwards each click to the optional Listener, so with no listener set clicks do
 * nothing. The owner pushes state back through updateMicIcon, updateVideoIcon and the two
 * recording methods. Recording feedback uses one shared ValueAnimator in mAnimator that feeds a
 * pulsing colour into a callback. startRecordingAnimation does nothing while an animator exists,
 * so each recording update calls stopRecordingAnimation first to clear the previous pulse before
 * choosing a new look.
 */
package cz.dorvezo.softphone.chime.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.graphics.drawable.DrawableCompat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingBottomControlsBinding

class MeetingBottomControls @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private val bottomControlsBinding: ChimeMeetingBottomControlsBinding

    interface Listener {
        fun onMicClicked()
        fun onVideoClicked()
        fun onEndMeetingClicked()
        fun onRecordMeetingClicked()
        fun onScreenShareClicked()
        fun onMoreClicked(anchor: View)
    }

    /**
     * Layered icon shown while someone else records; its first layer is the one the pulse
     * recolours.
     */
    var recordingIndicator: LayerDrawable? = null
    private var mAnimator: ValueAnimator? = null
    var listener: Listener? = null

    init {
        val inflater = LayoutInflater.from(context)
        bottomControlsBinding = ChimeMeetingBottomControlsBinding.inflate(inflater, this, true)
        // The cast throws if the resource does not inflate to a LayerDrawable.
        recordingIndicator = AndroidUtil.getDrawable(R.drawable.ic_record_meeting_indicator) as LayerDrawable
        bottomControlsBinding.micButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_mic_unmute_chime))
        bottomControlsBinding.videoButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_video_off_chime))
        bottomControlsBinding.recordButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_record_meeting_disabled))
        bottomControlsBinding.moreButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_meeting_more))
        bottomControlsBinding.endMeetingButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_end_meeting))
        bottomControlsBinding.endMeetingButton.backgroundTintList = ColorStateList.valueOf(AndroidUtil.getColor(R.color.chime_end_meeting_bg_color))

        bottomControlsBinding.micButton.setOnClickListener { onMicClicked() }
        bottomControlsBinding.videoButton.setOnClickListener { onVideoClicked() }
        bottomControlsBinding.endMeetingButton.setOnClickListener { onEndMeetingClicked() }
        bottomControlsBinding.recordButton.setOnClickListener { onRecordMeetingClicked() }
        bottomControlsBinding.moreButton.setOnClickListener { onMoreClicked(it) }
    }

    private fun onMicClicked() {
        listener?.onMicClicked()
    }

    private fun onVideoClicked() {
        listener?.onVideoClicked()
    }

    private fun onEndMeetingClicked() {
        listener?.onEndMeetingClicked()
    }

    private fun onRecordMeetingClicked() {
        listener?.onRecordMeetingClicked()
    }

    private fun onMoreClicked(anchor: View) {
        listener?.onMoreClicked(anchor)
    }

    fun updateMicIcon(micMuted: Boolean) {
        bottomControlsBinding.micButton.setIcon(if (micMuted) AndroidUtil.getDrawable(R.drawable.ic_mic_muted_chime) else AndroidUtil.getDrawable(R.drawable.ic_mic_unmute_chime))
    }

    fun updateVideoIcon(videoEnabled: Boolean) {
        bottomControlsBinding.videoButton.setIcon(if (videoEnabled) AndroidUtil.getDrawable(R.drawable.ic_video_on_chime) else AndroidUtil.getDrawable(R.drawable.ic_video_off_chime))
    }

    /**
     * Clears any pulse, then shows the plain enabled or disabled record icon on a transparent
     * background.
     */
    fun updateRecordingStateEnabled(isEnabled: Boolean) {
        stopRecordingAnimation()
        bottomControlsBinding.recordButton.isEnabled = isEnabled
        bottomControlsBinding.recordButton.setIcon(if (isEnabled) AndroidUtil.getDrawable(R.drawable.ic_record_meeting_enabled) else AndroidUtil.getDrawable(R.drawable.ic_record_meeting_disabled))
        updateRecordingButtonBg(Color.TRANSPARENT)
    }

    fun updateRecordingStartedByMe(isRecordingStartedByMe: Boolean, isRecording: Boolean) {
        // Starts from enabled only when this user started the recording; the branch below may
        // override it.
        bottomControlsBinding.recordButton.isEnabled = isRecordingStartedByMe
        when {
            isRecordingStartedByMe -> {
                // Before this user's recording runs, the button stays enabled with a steady
                // pressed background. Once it runs, the button is disabled and its background
                // pulses between that colour and transparent, each leg lasting 500 ms.
                bottomControlsBinding.recordButton.isEnabled = !isRecording
                stopRecordingAnimation()
                bottomControlsBinding.recordButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_record_meeting))
                if (!isRecording) {
                    updateRecordingButtonBg(AndroidUtil.getColor(R.color.chime_meeting_recording_pressed_bg_color))
                } else {
                    startRecordingAnimation(AndroidUtil.getColor(R.color.chime_meeting_recording_pressed_bg_color), Color.TRANSPARENT, 500, ::updateRecordingButtonBg)
                }
            }
            // Another participant is recording, so the button stays disabled from the line above.
            // Its icon becomes recordingIndicator, and the first layer's tint pulses between the
            // two indicator colours every 1000 ms on a transparent background.
            !isRecordingStartedByMe -> {
                stopRecordingAnimation()

                val setRecordingTintCallback: (Int) -> Unit = { colorInt ->
                    recordingIndicator?.let { layer ->
                        DrawableCompat.setTint(layer.getDrawable(0), colorInt)
                    }
                }
                bottomControlsBinding.recordButton.setIcon(recordingIndicator)
                startRecordingAnimation(AndroidUtil.getColor(R.color.chime_meeting_recording_indicator_color), AndroidUtil.getColor(R.color.chime_meeting_recording_indicator_light_color), 1000, setRecordingTintCallback)
                updateRecordingButtonBg(Color.TRANSPARENT)
            }
        }

    }

    private fun updateRecordingButtonBg(colorInt: Int) {
        bottomControlsBinding.recordButton.backgroundTintList = ColorStateList.valueOf(colorInt)
        // Also removes the state list animator, so changes in pressed or enabled state no longer
        // animate the button.
        bottomControlsBinding.recordButton.stateListAnimator = null
    }

    private fun startRecordingAnimation(color1: Int = Color.TRANSPARENT, color2: Int, durationMillis: Long, callback: (Int) -> Unit) {
        // If an animator already exists, the whole block is skipped, so the new colours, duration
        // and callback are ignored until stopRecordingAnimation clears mAnimator.
        mAnimator ?: ValueAnimator().also {
            mAnimator = it
            it.setIntValues(color1, color2)
            it.setEvaluator(ArgbEvaluator())
            it.addUpdateListener { valueAnimator ->
                val colorInt = valueAnimator.animatedValue as Int
                callback(colorInt)
            }
            // REVERSE with INFINITE repeats makes the colour run from color1 to color2 and back
            // without end, each leg lasting durationMillis.
            it.repeatMode = ValueAnimator.REVERSE
            it.repeatCount = ValueAnimator.INFINITE
            it.duration = durationMillis
            it.start()
        }
    }

    private fun stopRecordingAnimation() {
        mAnimator?.let { animator ->
            animator.end()
            mAnimator = null

            // Reset the record button tint to transparent.
            bottomControlsBinding.recordButton.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            bottomControlsBinding.recordButton.stateListAnimator = null
        }
    }


}
