/*
 * Base of the form widgets: it reads the title, description and optional condition from the JSON
 * description, builds its view lazily and keeps its visibility in step with the condition. inflate
 * picks the class from the type table and builds it by reflection. collectListeners hands the
 * condition to the form, which binds it to the items it depends on. valueChanged passes new values
 * to OnValueChangedListener listeners. load, save, validate and refreshWidget do nothing here, for
 * subclasses to override.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A part of a form described in JSON: {@code {"type": "...", "title": "...", "description": "...",
 * "condition": {...}}}. The title and description are theme strings ("@name" references work). The widget
 * makes its view once, on the first {@link #getView(Activity)} with an activity, and is shown while its
 * condition (if any) is met.
 */
public abstract class Widget extends Item {

    public static class Attributes {
        public static final String TYPE = "type";
        public static final String WIDGET = "widget";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String CONDITION = "condition";
    }

    public interface OnValueChangedListener extends Item.Listener {
        void onValueChanged(Object value);
    }

    private static final Log LOG = createLog(Widget.class);

    /** widget types and the classes implementing them (they have a constructor taking the Json.Dict) */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("list", WidgetList.class.getName());
        TYPES.put("button", ButtonWidget.class.getName());
        TYPES.put("permission", PermissionWidget.class.getName());
        TYPES.put("permission-oem", PermissionOemWidget.class.getName());
        TYPES.put("file", FileWidget.class.getName());
        TYPES.put("contact-sources", ContactSourcesWidget.class.getName());
        TYPES.put("security-option", SecurityOptionWidget.class.getName());
        // This type is registered by class name rather than a class literal, so the class is only
        // resolved when a "reorder" widget is inflated.
        TYPES.put("reorder", "cz.dorvezo.forms.widget.ReorderWidget");
        TYPES.put("wizard", WizardWidget.class.getName());
        TYPES.put("dialog", DialogWidget.class.getName());
        TYPES.put("rule", RuleWidget.class.getName());
    }

    protected final Log mLog;
    protected final String mTitle;
    protected final String mDescription;
    private final Condition mCondition;
    protected FormController mFormController;
    private View mView;
    private boolean mShown = true;

    protected Widget(Log log, Json.Dict desc) {
        mLog = log;
        mTitle = desc == null ? null : Theme.getString(desc.get(Attributes.TITLE));
        mDescription = desc == null ? null : Theme.getString(desc.get(Attributes.DESCRIPTION));
        mCondition = desc == null ? null : Condition.inflate(desc.get(Attributes.CONDITION));
        if (mCondition != null) {
            // Condition changes drive showView directly: a met condition shows the view and an
            // unmet one hides it, even before the view exists.
            mCondition.bindListener(this::showView);
        }
    }

    public static Log createLog(Class<?> klass) {
        // For DialogWidget this gives the log name "Forms.DialogWidget".
        return new Log("Forms." + klass.getSimpleName());
    }

    public static Widget inflate(Json json) {
        final Json.Dict desc = json == null ? null : json.asDict();
        if (desc == null) {
            return null;
        }
        // The "widget" attribute, when present, wins over "type"; for example, {"type": "x",
        // "widget": "button"} inflates a ButtonWidget.
        final String type = Types.getString(desc.get(desc.get(Attributes.WIDGET) != null ? Attributes.WIDGET : Attributes.TYPE));
        final String className = TYPES.get(type);
        if (className == null) {
            LOG.error("Unknown widget type %s", type);
            return null;
        }
        try {
            // Each registered class needs a public constructor taking a Json.Dict.
            return (Widget) Class.forName(className).getConstructor(Json.Dict.class).newInstance(desc);
        } catch (ReflectiveOperationException e) {
            // When the constructor itself threw, getCause gives that exception rather than the
            // reflective wrapper.
            LOG.error("Cannot create widget %s: %s", type, e.getCause() != null ? e.getCause() : e);
            return null;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public Condition getCondition() {
        return mCondition;
    }

    public void setFormController(FormController formController) {
        mFormController = formController;
    }

    public View getView(Activity activity) {
        // Without an activity no view is made and the result may be null; otherwise the first view
        // built is kept and returned on every later call.
        if (mView == null && activity != null) {
            mView = createView(activity);
            // A view built after showView(false), or while the condition is unmet, starts hidden,
            // so visibility set before the view existed is not lost.
            if (mView != null && (!mShown || (mCondition != null && !mCondition.validate()))) {
                mView.setVisibility(View.GONE);
            }
        }
        return mView;
    }

    protected abstract View createView(Activity activity);

    protected boolean viewCreated() {
        return mView != null;
    }

    protected void showView(boolean show) {
        // mShown is remembered even when there is no view yet, for getView to apply later.
        mShown = show;
        if (mView != null) {
            mView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void load(Storage storage) {
    }

    public void save(Storage storage) {
    }

    public boolean validate(Storage storage) {
        return true;
    }

    public void refreshWidget() {
    }

    protected void valueChanged(Object value) {
        // Only listeners that implement OnValueChangedListener are told; other item listeners are
        // skipped.
        mItemListeners.apply(listener -> {
            if (listener instanceof OnValueChangedListener) {
                ((OnValueChangedListener) listener).onValueChanged(value);
            }
        });
    }

    @Override
    public void collectListeners(Set<BindingListener> listeners) {
        if (mCondition != null) {
            // Hands the condition to the form so it can bind itself to the items it depends on.
            listeners.add(mCondition);
        }
    }

    protected LinearLayout createParentLayout(Activity activity) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The top-padding dimension is used on all four sides.
        final int padding = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    protected View createTitleView(Activity activity) {
        if (mTitle == null) {
            return null;
        }
        final TextView view = new TextView(activity);
        // Each title view gets a fresh id, so the titles of several widgets never share one.
        view.setId(View.generateViewId());
        view.setTextAppearance(android.R.style.TextAppearance_Medium);
        view.setText(mTitle);
        return view;
    }

    protected View createDescriptionView(Activity activity) {
        if (mDescription == null) {
            return null;
        }
        final TextView view = new TextView(activity);
        view.setId(View.generateViewId());
        view.setTextAppearance(android.R.style.TextAppearance_Small);
        view.setText(mDescription);
        return view;
    }
}
