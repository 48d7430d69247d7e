/*
 * Builds a draggable list of contact sources from the description's options, keyed by option
 * value, and splits them into enabled items, in the order held by the comma-separated widget
 * value, and disabled items. Reordering through the adapter rewrites that value, saves it through
 * the form controller and reapplies the item flags. Tapping an enabled option that names a form
 * starts PreferencesActivity for it. Creating the view subscribes the widget to the activity
 * lifecycle, which in turn registers it for contact-change notifications that refresh the list.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.settings.ContactSourceAdapter;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.HashMap;

/**
 * A draggable list of contact sources that can be enabled, disabled and reordered.<br>
 *
 * Example of a widget:
 * {^ui}
 * <code lang="xml">
 * <widget type="contact-sources">
 *    <options>
 *       <option title="Local" value="local"></option>
 *       <option title="Value 2" value="value2" description="Description"></option>
 *       <option title="Google" value="google" form="my-google"></option>
 *       <option title="Office 365" value="office365" form="my-o365"></option>
 *    </options>
 * </widget>
 * </code>
 * {^}
 *
 * The widget's value is the comma-separated list of enabled options in their order.
 * Tapping an enabled option that has a form opens that form.<br>
 * Options using {{office365}} or {{google}} sources show an indicator of the login status.
 *
 * The {{title}} and {{description}} of each option are resolved through the theme strings.
 *
 * @uidocs xmldoc.uidocs
 */
public class ContactSourcesWidget extends cz.dorvezo.forms.widget.Item implements Listeners.OnContactsChanged, LifecycleEventObserver {

    private static final Log LOG = Widget.createLog(ContactSourcesWidget.class);
    /**
     * Keyed by option value, so a later option with the same value replaces the earlier one. The
     * same Item objects are reused by every loadItems call, which overwrites their display flags
     * each time.
     */
    private HashMap<String, Item> mContactSources = new HashMap<>();
    /**
     * Stored by setFormController and null before that call, while onOrderChanged calls save on
     * it, so the controller must be set before any reorder.
     */
    private FormController mFormController;

    public static class Attributes extends DraggableList.Attributes {
        /**
         * The title of an option.
         */
        public static final String TITLE = "title";
        /**
         * The description of an option.
         */
        public static final String DESCRIPTION = "description";
        /**
         * The value of an option.
         */
        public static final String VALUE = "value";
        /**
         * The array of supported options.
         */
        public static final String OPTIONS = "options";
        /**
         * The form to open for an enabled option.
         */
        public static final String FORM = "form";
    }

    public ContactSourcesWidget(Json.Dict desc) {
        super(LOG, desc);

        if (desc != null) {
            // A missing or non-array options entry leaves the map empty; array entries that are
            // not dictionaries are skipped.
            final Json.Array options = Types.asArray(desc.get(Attributes.OPTIONS));
            if (options != null) {
                for (Json option : options) {
                    final Json.Dict optionDict = option.asDict();
                    if (optionDict != null) {
                        final String value = Types.toString(optionDict.get(Attributes.VALUE));
                        mContactSources.put(value,  new Item(Theme.getString(optionDict.get(Attributes.TITLE))
                                , Theme.getString(optionDict.get(Attributes.DESCRIPTION)), value
                                , Types.toString(optionDict.get(Attributes.FORM)), false));
                    }
                }
            }
        }
    }

    @Override
    protected ItemsList<String> loadItems() {
        final ItemsList.Builder<String> listBuilder = new ItemsList.Builder<>();
        // For example, the value "google,local" enables google and then local in that order, and
        // every other option becomes disabled. An empty value yields a single empty entry.
        final String[] enabledSources = Types.toString(getValue(), "").split(",");

        for (String enabledSource : enabledSources) {
            final Item contactSource = mContactSources.get(enabledSource);
            // Values in the stored order that match no option are ignored.
            if (contactSource != null) {
                listBuilder.addEnabledItem(contactSource);
                contactSource.setShowDescription(true);
                // The login indicator is shown only for enabled office365 or google options.
                contactSource.setShowLoginStatus("office365".equals(contactSource.getValue())
                        || "google".equals(contactSource.getValue()));
            }
        }

        // Disabled items follow in HashMap iteration order, which need not match the order the
        // options were declared in.
        for (Item contactSource : mContactSources.values()) {
            if (!CollectionUtil.contains(enabledSources, contactSource.getValue())) {
                listBuilder.addDisabledItem(contactSource);
                contactSource.setShowDescription(false);
                contactSource.setShowLoginStatus(false);
            }
        }

        return listBuilder.build();
    }

    @Override
    public void onOrderChanged(String order) {
        // Drops one trailing separator, so "local,google," becomes "local,google" before it is
        // stored.
        if (order.endsWith(",")) {
            order = order.substring(0, order.length() -1);
        }
        valueChanged(order);
        mFormController.save();
        // The returned list is not used here; the call reapplies the description and login flags
        // on the shared Item objects to match the new value.
        loadItems();
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected DraggableAdapter getAdapter() {
        // Each call builds a new adapter that reports order changes back to this widget and taps
        // to mItemClickedListener.
        ContactSourceAdapter adapter = new ContactSourceAdapter(AndroidUtil.getContext(),
                mDragStartListener, getTitleEnabled(), getTitleDisabled(), mItemClickedListener);
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

    @Override
    protected View createView(Activity activity) {
        // An observer added after the activity is created still receives ON_CREATE, because the
        // lifecycle brings new observers up to its current state.
        activity.getLifecycle().addObserver(this);
        return super.createView(activity);
    }

    @Override
    public void onContactsChanged(final ContactSource contactSource) {
        // The RecyclerView is located by using this widget as its view tag.
        final View view = getView(null);
        final RecyclerView list = view.findViewWithTag(this);
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                // Registration and unregistration are paired with the activity's create and
                // destroy events, so notifications stop once the activity is gone.
                Application.listeners.register(this);
                break;
            case ON_DESTROY:
                Application.listeners.unregister(this);
                // Removing the observer as well keeps the destroyed activity's lifecycle from
                // holding on to the widget.
                source.getLifecycle().removeObserver(this);
                break;
        }
    }

    @Override
    public void setFormController(FormController formController) {
        super.setFormController(formController);
        mFormController = formController;
    }

    DraggableAdapter.ItemClickedListener mItemClickedListener = new DraggableAdapter.ItemClickedListener() {
        @Override
        public void onItemPrimaryActionClicked(String itemId) {
            // A primary tap is handled exactly like a secondary one.
            onItemSecondaryActionClicked(itemId);
        }

        @Override
        public void onItemSecondaryActionClicked(String itemId) {
            final Item contactSource = mContactSources.get(itemId);
            final String[] enabledSources = Types.toString(getValue(), "").split(",");

            // A form opens only when the tapped option is currently enabled and has a non-empty
            // form name; any other tap does nothing.
            if (CollectionUtil.contains(enabledSources, itemId) && !TextUtils.isEmpty(contactSource.getForm())) {
                final Intent intent = new Intent(AndroidUtil.getContext(), PreferencesActivity.class);
                // The option's form name and title are passed under the keys FORM_NAME and LABEL
                // for PreferencesActivity to read.
                intent.putExtra("FORM_NAME", contactSource.getForm());
                intent.putExtra("LABEL", contactSource.getTitle());

                AndroidUtil.getContext().startActivity(intent);
            }
        }
    };

    /**
     * Adds an option's form name and a mutable login-status flag to the ItemData fields. The
     * constructor takes the flag's starting value, which loadItems then overwrites on every load.
     */
    public static class Item extends ItemData<String> {
        private boolean mShowLoginStatus;
        private String mForm;

        public Item(String title, String description, String value, String form
                , boolean showLoginStatus) {
            super(title, description, value, false, true);

            mShowLoginStatus = showLoginStatus;
            mForm = form;
        }

        public String getForm() {
            return mForm;
        }

        public boolean isShowLoginStatus() {
            return mShowLoginStatus;
        }

        public void setShowLoginStatus(boolean showLoginStatus) {
            mShowLoginStatus = showLoginStatus;
        }
    }
}
