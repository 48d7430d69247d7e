/*
 * Builds a two-button control where one button shows text from XML and the other shows a fixed
 * share icon, with the `textAlignRight` attribute deciding which side is which. The icon button is
 * stretched to the text button's height. Tint and stroke colors from XML go to both buttons.
 * Clicks on either button are forwarded to whichever `Listener` is set at the time of the click.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.RelativeLayout

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.compat.ViewCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeDualButtonBinding

class ChimeDualButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    interface Listener {
        fun onLeftButtonClicked()
        fun onRightButtonClicked()
    }

    /**
     * Inflated into this layout as a property initializer, so both buttons already exist when the
     * init block below runs.
     */
    private val chimeDualButtonBinding = ChimeDualButtonBinding.inflate(LayoutInflater.from(context), this)
    private var listener: Listener? = null

    init {
        val uiStyle = context.obtainStyledAttributes(attrs, R.styleable.ChimeDualButton)
        // Defaults to true, so without the attribute the right button holds the text and the left
        // button holds the icon.
        val isTextAlignRight = uiStyle.getBoolean(R.styleable.ChimeDualButton_textAlignRight, true)
        val textView = if (isTextAlignRight) chimeDualButtonBinding.rightButton else chimeDualButtonBinding.leftButton

        val iconButton = if (isTextAlignRight) chimeDualButtonBinding.leftButton else chimeDualButtonBinding.rightButton
        val btnId = textView.id
        iconButton.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_share)
        val params = iconButton.layoutParams as LayoutParams
        // Aligning both the top and bottom edges to the text button's id makes the icon button
        // exactly as tall as the text button.
        params.addRule(ALIGN_TOP, btnId)
        params.addRule(ALIGN_BOTTOM, btnId)
        iconButton.layoutParams = params

        val textValue = ViewCompat.getText(context, uiStyle, R.styleable.ChimeDualButton_buttonText)
        val textMarginValue = AndroidUtil.getDimension(R.dimen.chime_meeting_dual_btn_margin)
        // Chosen by the same test as `textView`, so the padding and text go to that same text
        // button.
        val selectedButton = if (isTextAlignRight) chimeDualButtonBinding.rightButton else chimeDualButtonBinding.leftButton
        selectedButton.setPadding(textMarginValue, textMarginValue, textMarginValue, textMarginValue)
        selectedButton.text = textValue

        // White doubles as "not given", so an explicit white in XML is treated the same as leaving
        // the attribute out.
        val bgTint = uiStyle.getColor(R.styleable.ChimeDualButton_buttonBackgroundTint, Color.WHITE)
        val strokeColor = uiStyle.getColor(R.styleable.ChimeDualButton_buttonStrokeColor, Color.WHITE)
        updateButtonBackground(bgTint, strokeColor)

        // -1 marks a missing size; a given size is applied in pixels to the right button only,
        // whichever side holds the text.
        val textSize = uiStyle.getDimension(R.styleable.ChimeDualButton_buttonTextSize, -1f)
        if (textSize != -1f) {
            chimeDualButtonBinding.rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // The lambdas read `listener` at click time, so a later `setListener` call takes effect,
        // and clicks do nothing while it is null.
        chimeDualButtonBinding.leftButton.setOnClickListener { listener?.onLeftButtonClicked() }
        chimeDualButtonBinding.rightButton.setOnClickListener { listener?.onRightButtonClicked() }
        uiStyle.recycle()
    }

    /**
     * Applies each color to both buttons, skipping any value equal to white so the layout's own
     * tint or stroke stays; for example, a red tint with no stroke attribute changes only the
     * background tint.
     */
    private fun updateButtonBackground(bgTint: Int, strokeColor: Int) {
        if (bgTint != Color.WHITE) {
            val tintValue = ColorStateList.valueOf(bgTint)
            chimeDualButtonBinding.rightButton.backgroundTintList = tintValue
            chimeDualButtonBinding.leftButton.backgroundTintList = tintValue
        }

        if (strokeColor != Color.WHITE) {
            val strokeColorValue = ColorStateList.valueOf(strokeColor)
            chimeDualButtonBinding.rightButton.strokeColor = strokeColorValue
            chimeDualButtonBinding.leftButton.strokeColor = strokeColorValue
        }
    }

    /**
     * Replaces any earlier listener; passing null makes later clicks do nothing.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }
}
