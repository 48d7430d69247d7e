/*
 * Base for rule entries that each carry one editable parameter, either text with an input type or
 * a boolean kept as "1" or "0"; parameters are immutable and replaced by copies when edited.
 */
package cz.dorvezo.data.nrewrite

import android.view.inputmethod.EditorInfo

abstract class RuleItem : RuleItemAvailability, ContentDescription {
    abstract val title: String
    abstract val type: Int

    /**
     * A null value is ignored, and a null param stays null, so this can only update an existing
     * parameter, never create one.
     */
    fun setParam(value: String?) {
        if (value != null) {
            param = param?.withValue(value)
        }
    }

    abstract override var param: Param?

    interface Param {
        val value: String
        val hint: String
        val inputType: Int?

        fun withValue(value: String): Param

        data class BoolParam(override val value: String, override val hint: String) : Param {
            /**
             * Boolean parameters have no keyboard input type.
             */
            override val inputType: Int? = null

            override fun withValue(value: String): Param {
                return copy(value = value)
            }
        }

        data class TextParam(override val value: String, override val hint: String, override val inputType: Int) :
                Param {
            override fun withValue(value: String): Param {
                return copy(value = value)
            }

        }

        companion object {
            /**
             * Param("42") gives TextParam("42", "", TYPE_CLASS_PHONE), so text defaults to
             * phone-number input.
             */
            operator fun invoke(
                value: String = "",
                hint: String = "",
                inputType: Int = EditorInfo.TYPE_CLASS_PHONE): Param =
                TextParam(value, hint, inputType)

            /**
             * ofBool(true) stores "1", ofBool(false) stores "0".
             */
            fun ofBool(
                value: Boolean,
                hint: String = ""): Param =
                BoolParam(if (value) "1" else "0", hint)
        }
    }

}
