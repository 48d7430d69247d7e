/*
 * Defines the fixed set of conditions a rule can test. Each nested subclass passes its own
 * localized title, a short prefix symbol, a numeric type code and an optional input parameter with
 * a hint. Titles and hints are read from Android resources through AndroidUtil when an instance is
 * built, so conditions can only be created once those resources are reachable. In the companion,
 * fromString tries the known names first and then treats the string as a type code and hands it to
 * fromType. getAllConditions builds one instance of each subclass by reflection and returns them
 * ordered by type code.
 */
package cz.dorvezo.data.nrewrite

import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.R
import kotlin.reflect.full.createInstance

/**
 * This class represents a single condition.
 *
 * A condition is used to select which rules should be applied on the provided input.
 */
sealed class RuleCondition(
        override val title: String,
        override val prefix: String,
        override var type: Int,
        override var param: Param? = Param()
) : RuleItem() {

    class StartWith : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_starts_with),
            "^",
            TYPE_STARTS_WITH,
            Param(hint = AndroidUtil.getResources().getString(R.string.prefix))
    ), RuleItemAvailability.NotPrefix

    class DoesNotStartWith : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_does_not_start_with),
            "!^",
            TYPE_DOES_NOT_START_WITH,
            Param(hint = AndroidUtil.getResources().getString(R.string.prefix))
    ), RuleItemAvailability.NotPrefix

    class Equals : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_equals),
            "=",
            TYPE_EQUALS,
            Param(hint = AndroidUtil.getResources().getString(R.string.number_equal))
    ), RuleItemAvailability.NotPrefix

    class LengthEquals : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_length_equals),
            "==",
            TYPE_LENGTH_EQUALS,
            Param(hint = AndroidUtil.getResources().getString(R.string.length))
    ), RuleItemAvailability.NotLength

    class ShorterThan : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_shorter_than),
            "<",
            TYPE_SHORTER_THAN,
            Param(hint = AndroidUtil.getResources().getString(R.string.length))
    ), RuleItemAvailability.NotLengthEquals

    class LongerThan : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_longer_than),
            ">",
            TYPE_LONGER_THAN,
            Param(hint = AndroidUtil.getResources().getString(R.string.length))
    ), RuleItemAvailability.NotLengthEquals

    /**
     * No param argument is passed, so NetworkType keeps the default Param() from the base
     * constructor.
     */
    class NetworkType : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_network_type),
            "NetworkType:",
            TYPE_NETWORK_TYPE
    ), RuleItemAvailability.NotIncomingCall

    class SSID : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_ssid),
            "SSID",
            TYPE_SSID,
            Param(hint = AndroidUtil.getResources().getString(R.string.condition_ssid_hint))
    )

    /**
     * Only Contains sets inputType here. The other conditions leave it at Param's default.
     */
    class Contains : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_contains),
            "⊃",
            TYPE_CONTAINS,
            Param(hint = AndroidUtil.getResources().getString(R.string.value), inputType = EditorInfo.TYPE_CLASS_TEXT)
    ), RuleItemAvailability.NotPrefix

    /**
     * Passing null replaces the default Param(), so any code that reads param must handle null for
     * this condition.
     */
    class Numeric : RuleCondition(
            AndroidUtil.getResources().getString(R.string.condition_is_numeric),
            "Numeric",
            TYPE_NUMERIC,
            null
    )    // there is no need for a param in case of Numeric

    companion object {

        /**
         * These codes are the values fromType matches and the sort key used by getAllConditions.
         * Each subclass passes a different code, from 1 to 10.
         */
        const val TYPE_STARTS_WITH = 1
        const val TYPE_DOES_NOT_START_WITH = 2
        const val TYPE_EQUALS = 3
        const val TYPE_LENGTH_EQUALS = 4
        const val TYPE_SHORTER_THAN = 5
        const val TYPE_LONGER_THAN = 6
        const val TYPE_NETWORK_TYPE = 7
        const val TYPE_SSID = 8
        const val TYPE_CONTAINS = 9
        const val TYPE_NUMERIC = 10

        /**
         * Returns instance of the RuleCondition based on the given String.
         *
         * The String is either the name of the condition or its numeric type.
         * Examples:
         *      - networkType will create a NetworkType condition.
         *      - 1 will create a StartWith condition.
         *
         * @return
         * RuleCondition or null.
         */
        fun fromString(conditionString: String?): RuleCondition? {
            // TextUtils.isEmpty is true for both null and "", so neither value reaches the name
            // match below.
            if (TextUtils.isEmpty(conditionString)) {
                return null
            }
            // Names match case-sensitively. "startsWith" gives StartWith. "6" matches no name,
            // parses to 6, and fromType returns LongerThan. "Numeric" or "abc" match no name and
            // fail to parse, so the result is null.
            return when (conditionString) {
                "numeric" -> Numeric()
                "networkType" -> NetworkType()
                "startsWith" -> StartWith()
                "lengthEquals" -> LengthEquals()
                "equals" -> Equals()
                "contains" -> Contains()
                "longerThan" -> LongerThan()
                "ssid" -> SSID()
                "doesntStartWith" -> DoesNotStartWith()
                "shorterThan" -> ShorterThan()
                else -> conditionString?.toIntOrNull()?.let { fromType(it) }
            }
        }

        /**
         * Each call builds a new instance. Codes outside 1 to 10, such as 0 or 11, return null.
         */
        fun fromType(conditionType: Int): RuleCondition? {
            return when (conditionType) {
                TYPE_STARTS_WITH -> StartWith()
                TYPE_DOES_NOT_START_WITH -> DoesNotStartWith()
                TYPE_EQUALS -> Equals()
                TYPE_LENGTH_EQUALS -> LengthEquals()
                TYPE_SHORTER_THAN -> ShorterThan()
                TYPE_LONGER_THAN -> LongerThan()
                TYPE_NETWORK_TYPE -> NetworkType()
                TYPE_SSID -> SSID()
                TYPE_CONTAINS -> Contains()
                TYPE_NUMERIC -> Numeric()
                else -> null
            }
        }

        fun getAllConditions(): List<RuleCondition> {
            val conditions = ArrayList<RuleCondition>()
            // nestedClasses also lists the companion object, which is skipped. createInstance
            // works for the subclasses because each has a constructor with no arguments.
            for (clazz in RuleCondition::class.nestedClasses) {
                if(!clazz.isCompanion) {
                    conditions.add(clazz.createInstance() as RuleCondition)
                }
            }
            // sort it
            return conditions.sortedBy { it.type }
        }
    }
}
