/*
 * A RelativeLayout that inflates an edit field and an optional icon, styles them once from XML
 * attributes, and reports edits, focus loss and clicks to a single Listener. Every text change
 * goes through one watcher. If a formatter has been set, the watcher rewrites the text and places
 * the cursor again, then calls onChange. The isFormatting flag and lastFormattedText are state
 * shared between watcher calls. They stop the watcher from re-entering itself and let the next
 * pass spot a deleted separator space. A formatter only takes effect for edits made after
 * setFormatter is called.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.core.graphics.drawable.DrawableCompat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.compat.ViewCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeEditViewBinding
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener
import cz.dorvezo.theme.Theme

class ChimeEditText @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attributeSet, defStyle) {

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the one it needs.
     */
    interface Listener {
        fun onChange(editText: ChimeEditText, text: String) {}
        fun onTextClicked(editText: ChimeEditText) {}
    }

    /**
     * Passing this as the parent attaches the inflated children directly to this layout.
     */
    private val chimeEditViewBinding = ChimeEditViewBinding.inflate(LayoutInflater.from(context), this)
    private var isFormatting = false
    /**
     * Holds the formatter's previous output and stays null until the first formatting pass. It is
     * compared space-stripped against new input to detect that only a separator was deleted.
     */
    private var lastFormattedText: String? = null
    /**
     * formatText checks isInitialized, so without a formatter the text passes through unchanged.
     */
    private lateinit var textFormatter: ((String) -> String)
    /**
     * When true, onInterceptTouchEvent takes every touch away from the children, so only this
     * layout's own click listener responds.
     */
    private var disableChildrenTouchEvents: Boolean = false
    private var listener: Listener? = null

    init {
        val uiStyle = context.obtainStyledAttributes(attributeSet, R.styleable.ChimeEditText)
        val hintText = ViewCompat.getText(context, uiStyle, R.styleable.ChimeEditText_textHint)
        chimeEditViewBinding.editText.hint = hintText
        val textHintColor =
            uiStyle.getColor(R.styleable.ChimeEditText_textHintColor, AndroidUtil.getColor(R.color.white_color))
        chimeEditViewBinding.editText.setHintTextColor(textHintColor)
        val textNormalColor =
            uiStyle.getColor(R.styleable.ChimeEditText_textNormalColor, AndroidUtil.getColor(R.color.white_color))
        chimeEditViewBinding.editText.setTextColor(textNormalColor)
        val isEnabledStatus = uiStyle.getBoolean(R.styleable.ChimeEditText_isViewEnabled, true)
        val isTextViewClickable = uiStyle.getBoolean(R.styleable.ChimeEditText_isIconClickable, false)
        val isSingleLine = uiStyle.getBoolean(R.styleable.ChimeEditText_isSingleLine, false)
        background = Theme.getDrawable("@chime_edit_text_bg")
        val iconDrawable = uiStyle.getDrawable(R.styleable.ChimeEditText_iconDrawable)
        if (iconDrawable != null) {
            chimeEditViewBinding.iconView.visibility = View.VISIBLE
            val iconTint = uiStyle.getColor(R.styleable.ChimeEditText_viewIconTint, Color.WHITE)
            // White is both the default and the "no tint" marker, so explicitly asking for white
            // leaves the icon untinted.
            if (iconTint != Color.WHITE) {
                DrawableCompat.setTint(iconDrawable, iconTint)
            }
            chimeEditViewBinding.iconView.setImageDrawable(iconDrawable)
            if (isTextViewClickable) {
                chimeEditViewBinding.iconView.setOnClickListener { listener?.onTextClicked(this) }
            }
        }
        val bgTint = uiStyle.getColor(R.styleable.ChimeEditText_viewBgTint, Color.WHITE)
        if (bgTint != Color.WHITE) {
            setBackgroundTint(bgTint)
        }

        // A disabled field cannot take focus. If the icon is not the click target, the whole
        // layout becomes one.
        if (!isEnabledStatus) {
            if (!isTextViewClickable) {
                disableChildrenTouchEvents = true
                setOnClickListener { listener?.onTextClicked(this) }
            }

            chimeEditViewBinding.editText.isFocusable = false
            chimeEditViewBinding.editText.isFocusableInTouchMode = false
            chimeEditViewBinding.editText.isCursorVisible = false
        } else {
            // onChange fires again when focus leaves, in addition to the per-edit call in the
            // watcher.
            chimeEditViewBinding.editText.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    listener?.onChange(this, chimeEditViewBinding.editText.text.toString())
                }
            }
            chimeEditViewBinding.editText.isFocusable = true
            chimeEditViewBinding.editText.isFocusableInTouchMode = true
            chimeEditViewBinding.editText.isCursorVisible = true
        }

        if (isSingleLine) {
            chimeEditViewBinding.editText.maxLines = 1
            // This replaces the XML-configured input type. A later setInputType call overrides it
            // in turn.
            chimeEditViewBinding.editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        addEditTextChangedListener()
        // Recycle only after every attribute has been read.
        uiStyle.recycle()
    }

    private fun addEditTextChangedListener() {
        chimeEditViewBinding.editText.addTextChangedListener(TextChangedListener { input ->
            if (!isFormatting) {
                formatText(input)
                listener?.onChange(this, chimeEditViewBinding.editText.text.toString())
            }
        })
    }

    private fun formatText(input: String) {
        if (::textFormatter.isInitialized) {
            try {
                isFormatting = true
                var selection = chimeEditViewBinding.editText.selectionStart
                val oldLength = lastFormattedText?.length ?: 0

                val processedText: String
                var builder = StringBuilder()

                // Only a separator space was removed, so drop the character before the cursor instead
                if (selection > 0 && lastFormattedText?.replace(" ", "") == input.replace(" ", "")) {
                    // Example: lastFormattedText is "12 34" and backspace removes the space,
                    // giving input "1234" with the cursor at 2. Stripped texts match, so "1" +
                    // "34" gives "134" and the selection becomes 1.
                    builder.append(input.substring(0, selection - 1))
                    builder.append(input.substring(selection, input.length))
                    selection -= 1
                } else {
                    builder.append(input)
                }

                // Spaces are stripped first, so the formatter receives bare characters and must
                // insert its own separators.
                processedText = textFormatter.invoke(builder.toString().replace(" ", ""))
                chimeEditViewBinding.editText.setText(processedText)

                // On the first pass, if the formatter lengthened the text, the cursor jumps to the
                // end.
                if (oldLength <= 0 && processedText.length > input.length) {
                    selection = processedText.length
                } else if (lastFormattedText != null && selection <= processedText.length) {
                    val textSame = input.replace(" ", "") == processedText.replace(" ", "")
                    // A cursor that was at the end of the input stays at the end of the formatted
                    // text.
                    if (selection == input.length) {
                        selection = processedText.length
                    } else if (selection < processedText.length && processedText[selection] == ' ') {
                        selection += 1
                    } else if (textSame && selection > 0 && processedText[selection - 1] == ' ') {
                        selection += processedText.length - input.length
                    }
                }

                // Clamping keeps setSelection within range whatever the branches above produced.
                if (selection > processedText.length) {
                    selection = processedText.length
                }

                if (selection < 0) {
                    selection = 0
                }
                chimeEditViewBinding.editText.setSelection(selection)

                lastFormattedText = processedText
            } finally {
                isFormatting = false
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return disableChildrenTouchEvents
    }

    fun setInputType(type: Int) {
        chimeEditViewBinding.editText.inputType = type
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Text already in the field is not reformatted until the next edit.
     */
    fun setFormatter(formatter: ((String) -> String)) {
        this.textFormatter = formatter
    }

    fun setBackgroundTint(i: Int) {
        DrawableCompat.setTint(background, i)
    }

    var text: String
        /**
         * JvmName avoids a JVM signature clash with the explicit getText and setText functions
         * below.
         */
        @JvmName("getTextValue") get() = getText()
        @JvmName("setTextValue") set(value) = setText(value)

    var inputType: Int
        get() = chimeEditViewBinding.editText.inputType
        /**
         * Renamed for the same clash, this time with the explicit setInputType function.
         */
        @JvmName("setInputTypeValue") set(value) = setInputType(value)

    fun getText(): String {
        return chimeEditViewBinding.editText.text.toString()
    }

    /**
     * Setting text programmatically also triggers the watcher, so the formatter and onChange run
     * for it.
     */
    fun setText(text: String?) {
        chimeEditViewBinding.editText.setText(text)
    }

    fun setHint(text: String?) {
        chimeEditViewBinding.editText.hint = text
    }

    /**
     * Clearing fires the watcher as well, so listeners receive an empty string.
     */
    fun clear() {
        chimeEditViewBinding.editText.text.clear()
    }

    fun clearViewFocus() {
        chimeEditViewBinding.editText.clearFocus()
    }

    fun hasViewFocus(): Boolean {
        return chimeEditViewBinding.editText.hasFocus()
    }

    override fun setTextAlignment(textAlignment: Int) {
        chimeEditViewBinding.editText.textAlignment = textAlignment
    }

    fun setMaxLength(maxLength: Int) {
        // The filter is appended rather than replaced, so repeated calls stack and the smallest
        // limit governs.
        chimeEditViewBinding.editText.filters += InputFilter.LengthFilter(maxLength)
    }

    fun showIconView(show: Boolean) {
        chimeEditViewBinding.iconView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
