/*
 * Defines the actions a rewrite rule can perform, each as a nested subclass with a localized
 * title, a prefix token, a numeric type and an optional editable Param. The companion object
 * rebuilds an action from a stored name or a type number, or lists every action sorted by type.
 * Titles and hints are read through AndroidUtil.getResources() inside each constructor, so
 * resources must be reachable whenever an action is created. Some subclasses also implement
 * RuleItemAvailability or ContentDescription types.
 */
package cz.dorvezo.data.nrewrite

import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.R
import kotlin.reflect.full.createInstance

/**
 * When a subclass passes no param, it gets a fresh Param(), as OverrideLocationPolicy does;
 * Continue, RecordCall, RejectCall and AnswerImmediately pass null explicitly, so callers must
 * handle a null param.
 */
sealed class RuleAction(
    override val title: String,
    override val prefix: String,
    override var type: Int,
    override var param: Param? = Param()
) : RuleItem() {

    /**
     * getAllActions needs every nested non-companion class to have a no-argument constructor, or
     * createInstance throws; sorting by type yields the order 1, 2, 3, 4, 6 and on through 14.
     */
    companion object {
        // Instantiates every nested action class through reflection.
        fun getAllActions(): List<RuleAction> =
            RuleAction::class.nestedClasses
                .filter { !it.isCompanion }
                .map { it.createInstance() as RuleAction }
                .sortedBy { it.type }

        /**
         * Names are matched exactly and case-sensitively against fixed literals, not against each
         * class's prefix field.
         */
        fun fromString(actionString: String?): RuleAction? {
            // Null and empty input both return null before the when is reached.
            if (TextUtils.isEmpty(actionString)) {
                return null
            }

            // Unknown names fall through to numeric parsing: "3" becomes Append through fromType,
            // "5" returns null because no action has type 5, and "foo" returns null because
            // toIntOrNull fails.
            return when(actionString) {
                "overrideDialAction" -> DialAction()
                "replace" -> ReplaceWith()
                "prepend" -> Prepend()
                "append" -> Append()
                "continue" -> Continue()
                "dialOut" -> DialOut()
                "recordCall" -> RecordCall()
                "setHeader" -> SetHeader()
                "rejectCall" -> RejectCall()
                "forwardCall" -> ForwardCall()
                "answerImmediately" -> AnswerImmediately()
                "overrideLocationPolicy" -> OverrideLocationPolicy()
                "showAlert" -> ShowCustomAlert()
                // Numeric strings are treated as action types
                else -> ((actionString?.toIntOrNull() ?: return null).let { fromType(it) })
            }
        }

        /**
         * Each call returns a new instance, so callers can change its param without affecting
         * other actions.
         */
        fun fromType(actionType: Int): RuleAction? {
            return when (actionType) {
                1 -> ReplaceWith()
                2 -> Prepend()
                3 -> Append()
                4 -> Continue()
                6 -> DialOut()
                7 -> RecordCall()
                8 -> DialAction()
                9 -> SetHeader()
                10 -> RejectCall()
                11 -> ForwardCall()
                12 -> AnswerImmediately()
                13 -> OverrideLocationPolicy()
                14 -> ShowCustomAlert()
                else -> {
                    return null
                }
            }
        }
    }

    /**
     * The "~" prefix and a prefix hint mark this as the action that replaces the whole value.
     */
    class ReplaceWith : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_replace_with),
        "~",
        1,
        Param(hint = AndroidUtil.getResources().getString(R.string.prefix))
    ), RuleItemAvailability.Prefix

    class Prepend : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_prepend),
        "+_",
        2,
        Param(hint = AndroidUtil.getResources().getString(R.string.prefix))
    )

    class Append : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_append),
        "_+",
        3,
        Param(hint = AndroidUtil.getResources().getString(R.string.suffix))
    )

    /**
     * Continue carries no parameter; its title tells the user to try other rules.
     */
    class Continue : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_try_others),
        "next",
        4,
        null
    )

    /**
     * The parameter starts as a boolean false rather than as text input.
     */
    class DialOut : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_override_dial_out_account),
        "dial-out",
        6,
        param = Param.ofBool(false)
    ), RuleItemAvailability.DialOut

    class RecordCall : RuleAction(
        AndroidUtil.getResources().getString(R.string.record_call),
        "recordCall",
        7,
        null
    ), RuleItemAvailability.Recording

    class DialAction : RuleAction(
        AndroidUtil.getResources().getString(R.string.override_dial_action),
        "overrideDialAction",
        8,
        param = Param(inputType = EditorInfo.TYPE_CLASS_TEXT)
    ), RuleItemAvailability.NotIncomingCall

    class SetHeader : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_set_header),
        "setHeader",
        9,
        param = Param(hint = AndroidUtil.getResources().getString(R.string.set_header_hint), inputType = EditorInfo.TYPE_CLASS_TEXT)
    ), ContentDescription.ActionParamDescription

    class RejectCall : RuleAction(
        AndroidUtil.getResources().getString(R.string.reject_call),
        "rejectCall",
        10,
        null
    ), RuleItemAvailability.IncomingCall

    class ForwardCall : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_forward_call),
        "forwardCall",
        11,
        Param(hint = AndroidUtil.getResources().getString(R.string.forward_to))
    ), RuleItemAvailability.IncomingCall, ContentDescription.ActionParamDescription

    class AnswerImmediately : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_answer_call_immediately),
        "answerImmediately",
        12,
        null
    ), RuleItemAvailability.IncomingCall

    /**
     * Having no explicit param, this action relies on the constructor's default Param().
     */
    class OverrideLocationPolicy : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_override_location_policy),
        "locationPolicy",
        13
    ), RuleItemAvailability.NotIncomingCall, ContentDescription.ActionParamDescription

    /**
     * The message hint and text input type describe the alert text the user enters.
     */
    class ShowCustomAlert : RuleAction(
        AndroidUtil.getResources().getString(R.string.action_show_custom_alert),
        "alert",
        14,
        param = Param(hint = AndroidUtil.getResources().getString(R.string.alert_message), inputType = EditorInfo.TYPE_CLASS_TEXT)
    ), ContentDescription.ActionParamDescription
}
