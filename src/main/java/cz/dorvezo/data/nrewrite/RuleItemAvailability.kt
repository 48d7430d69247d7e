/*
 * Decides whether a rule item may still be added to a selection, given an Int type and the items
 * already chosen. The base check blocks the item when any selected item's class is its own class
 * or a superclass of it. Each nested interface runs that base check first and ANDs one extra
 * condition onto it, so mixing one in can only narrow availability.
 */
package cz.dorvezo.data.nrewrite

import cz.dorvezo.content.GuiContext

interface RuleItemAvailability {

    // Unavailable once an item of the same kind is already selected.
    fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
        currentSelect.none { it.javaClass.isInstance(this) }

    interface Prefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) && currentSelect.any {
                it is RuleCondition.StartWith ||
                        it is RuleCondition.DoesNotStartWith ||
                        it is RuleCondition.Equals ||
                        it is RuleCondition.Contains
            }
    }

    interface NotPrefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) && !currentSelect.any {
                it is RuleCondition.StartWith ||
                        it is RuleCondition.DoesNotStartWith ||
                        it is RuleCondition.Equals ||
                        it is RuleCondition.Contains
            }
    }

    interface NotLengthEquals : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) && !currentSelect.any {
                it is RuleCondition.LengthEquals
            }
    }

    interface NotLength : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) && !currentSelect.any {
                it is RuleCondition.ShorterThan ||
                        it is RuleCondition.LongerThan
            }
    }

    interface DialOut : RuleItemAvailability {
        /**
         * Type 0 and type 1 both make the item unavailable, and any other value passes.
         */
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) &&
                    type != 1 &&
                    type != 0
    }

    interface Recording : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) && !GuiContext.instance().recordingDisabled.get()
    }

    interface IncomingCall : RuleItemAvailability {
        /**
         * Only type 1 passes, and NotIncomingCall below is its exact complement on type.
         */
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) &&
            type == 1
    }

    interface NotIncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>) =
            super.isAvailable(type, currentSelect) &&
                    type != 1
    }
}
