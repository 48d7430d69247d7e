/*
 * Picks one of four signal icons from the latest signal strength and a low-video flag. Each setter
 * stores its value and redraws, and the initializer draws the High default before any setter runs.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import cz.dorvezo.gui.softphone.R

/**
 * Shows an attendee's connection quality; a video that stalls for a poor connection shows as the weakest signal.
 */
class SignalIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var signalStrength = SignalStrength.High
    private var lowVideoSignal = false

    init {
        update()
    }

    fun setSignalStrength(signalStrength: SignalStrength) {
        this.signalStrength = signalStrength
        update()
    }

    fun setLowVideoSignal(lowVideoSignal: Boolean) {
        this.lowVideoSignal = lowVideoSignal
        update()
    }

    /**
     * The low-video flag outranks the strength: with it set, even High shows signal_1. Otherwise
     * None gives signal_0, Low gives signal_2, and any other strength gives signal_5.
     */
    private fun update() {
        setImageResource(
            when {
                lowVideoSignal -> R.drawable.signal_1
                signalStrength == SignalStrength.None -> R.drawable.signal_0
                signalStrength == SignalStrength.Low -> R.drawable.signal_2
                else -> R.drawable.signal_5
            }
        )
    }
}
