package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * Marks a wizard step that the user may skip with a "Next" button. The step is shown while its nested
 * condition (attribute "condition") is met, or until the user moves past it when there is none.
 */
public class WizardSkippableCondition extends Condition {

    public static class Attributes extends Condition.Attributes {
        public static final String CONDITION = "condition";
    }

    private final Condition mCondition;

    public WizardSkippableCondition(Json.Dict desc) {
        super(desc);
        mCondition = desc == null ? null : Condition.inflate(desc.get(Attributes.CONDITION));
        if (mCondition != null) {
            mCondition.bindListener(this::conditionChanged);
        }
    }

    @Override
    protected boolean evaluate() {
        return mCondition == null || mCondition.validate();
    }

    @Override
    public void bind(Item item) {
        if (mCondition != null) {
            mCondition.bind(item);
        }
    }
}
