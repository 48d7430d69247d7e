/*
 * Shows an info row with a main text, a secondary text and a clickable icon, all taken from the
 * inflated binding. The constructor reads the secondary text, an optional icon and a background
 * tint from the ChimeInfoView styled attributes, while the main text is set later through
 * setMainText. Tapping the icon hands the current main text to the function given to setCallback.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.compat.ViewCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeInfoViewBinding

class ChimeInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    private val chimeInfoViewBinding: ChimeInfoViewBinding

    private lateinit var callback: (String) -> Unit

    init {
        val inflater = LayoutInflater.from(context)
        chimeInfoViewBinding = ChimeInfoViewBinding.inflate(inflater, this)
        background = AndroidUtil.getDrawable(R.drawable.chime_edit_text_bg)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChimeInfoView)
        chimeInfoViewBinding.secondaryTextView.text = ViewCompat.getText(context, typedArray, R.styleable.ChimeInfoView_secondaryText)

        typedArray.getDrawable(R.styleable.ChimeInfoView_infoIconDrawable)?.also { drawable ->
            DrawableCompat.setTint(drawable, AndroidUtil.getColor(R.color.white_color))
            chimeInfoViewBinding.iconView.setImageDrawable(drawable)
        }

        // Falls back to the meeting info item colour when the layout gives no infoViewBgTint.
        val tint = typedArray.getColor(R.styleable.ChimeInfoView_infoViewBgTint, AndroidUtil.getColor(R.color.chime_meeting_info_item_bg_color))
        setBackgroundTint(tint)
        chimeInfoViewBinding.iconView.setOnClickListener {
            // The callback is lateinit, so taps that arrive before setCallback has run are ignored
            // instead of throwing.
            if (::callback.isInitialized) {
                callback(getMainText())
            }
        }
    }

    private fun setBackgroundTint(@ColorInt color: Int) {
        // Tints the background drawable set in init in place rather than replacing it.
        val drawable = background
        DrawableCompat.setTint(drawable, color)
    }

    fun setMainText(text: String) {
        chimeInfoViewBinding.mainTextView.text = text
    }

    private fun getMainText(): String = chimeInfoViewBinding.mainTextView.text.toString()

    fun setCallback(callback: (String) -> Unit) {
        this.callback = callback
    }
}
