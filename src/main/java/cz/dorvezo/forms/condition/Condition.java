package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.util.Types;

/**
 * A condition of a form item, described in JSON, e.g. {@code {"type": "permission", "permission": "..."}}.
 * The item is shown while its condition is met. A condition is a {@link Item.BindingListener}: it is offered
 * every item of the form and attaches itself to those it depends on, then reports its changes to its
 * {@link Listener}s.
 */
public abstract class Condition implements Item.BindingListener {
    private static final Log LOG = new Log(Condition.class);

    public static class Attributes {
        public static final String TYPE = "type";
        public static final String NEGATE = "negate";
    }

    public interface Listener {
        void onConditionChanged(boolean valid);
    }

    private final ListenerHolder<Listener> mListeners = new ListenerHolder<>();
    private final boolean mNegate;

    public Condition(Json.Dict desc) {
        mNegate = desc != null && Types.asBool(desc.get(Attributes.NEGATE), false);
    }

    public static Condition inflate(Json json) {
        final Json.Dict desc = json == null ? null : json.asDict();
        if (desc == null) {
            return null;
        }
        final String type = Types.getString(desc.get(Attributes.TYPE));
        if ("permission".equals(type)) {
            return new PermissionCondition(desc);
        } else if ("wizard-skippable".equals(type)) {
            return new WizardSkippableCondition(desc);
        }
        LOG.error("Unknown condition type %s", type);
        return null;
    }

    protected abstract boolean evaluate();

    public boolean validate() {
        return evaluate() != mNegate;
    }

    @Override
    public void bind(Item item) {
    }

    public void bindListener(Listener listener) {
        mListeners.add(listener);
    }

    public void unbindListener(Listener listener) {
        mListeners.remove(listener);
    }

    protected void conditionChanged(boolean valid) {
        final boolean result = valid != mNegate;
        mListeners.apply(listener -> listener.onConditionChanged(result));
    }
}
