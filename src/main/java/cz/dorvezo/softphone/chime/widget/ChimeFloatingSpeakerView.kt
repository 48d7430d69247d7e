/*
 * Wraps the floating-speaker layout, which holds a video view with a shadow and a name label.
 * Callers set the root's pixel size, take the video view to attach a stream to it, and switch the
 * video and name on or off independently.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import cz.dorvezo.gui.softphone.databinding.ChimeFloatingSpeakerViewLayoutBinding
import cz.dorvezo.softphone.chime.data.VideoStreamView

class ChimeFloatingSpeakerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {

    private val viewBinding = ChimeFloatingSpeakerViewLayoutBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Changes width and height on the root's existing layout params, then assigns that object back
     * so the root is laid out again at the new size.
     */
    fun setViewSize(size: Size) {
        viewBinding.floatingSpeakerRoot.layoutParams.apply {
            width = size.width
            height = size.height
        }.also { viewBinding.floatingSpeakerRoot.layoutParams = it }
    }

    fun getVideoView(): VideoStreamView {
        return viewBinding.floatingSpeakerVideoView
    }

    fun setSpeakerName(name: String) {
        viewBinding.floatingSpeakerNameView.text = name
    }

    /**
     * The shadow is switched together with the video so it never shows on its own; GONE also frees
     * the space both views take.
     */
    fun showVideoView(show: Boolean) {
        viewBinding.floatingSpeakerVideoView.visibility = if (show) View.VISIBLE else View.GONE
        viewBinding.floatingSpeakerVideoShadow.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * GONE removes the label from layout entirely; the text set through `setSpeakerName` is kept
     * while it is hidden.
     */
    fun showNameView(show: Boolean) {
        viewBinding.floatingSpeakerNameView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
