/*
 * Opens a form described by the theme over the preference storage and writes the values back when
 * the screen is left. onCreate first collects the form's condition listeners and offers them to
 * every item. It then loads the stored values, and only after that builds the view and applies the
 * optional title.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shows the form named by the extra "FORM_NAME" (see {@link Theme#getForm(String)}) over the engine's
 * preferences, titled by the extra "LABEL" when given. The values are saved when the screen is left.
 */
public class PreferencesActivity extends Activity implements FormController {
    private static final Log LOG = new Log(PreferencesActivity.class);

    private static final String EXTRA_FORM_NAME = "FORM_NAME";
    private static final String EXTRA_LABEL = "LABEL";

    private Form mForm;
    private final Storage mStorage = new PreferencesStorage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String name = getIntent().getStringExtra(EXTRA_FORM_NAME);
        // Without a form name there is nothing to show, so the activity closes and mForm stays
        // null, which onPause checks.
        if (name == null) {
            LOG.error("No form to show");
            finish();
            return;
        }
        mForm = Form.inflate(Theme.getForm(name));
        mForm.setFormController(this);
        // A LinkedHashSet drops duplicate listeners and keeps them in the order they were
        // collected.
        final Set<Item.BindingListener> listeners = new LinkedHashSet<>();
        mForm.collectListeners(listeners);
        mForm.bindListeners(listeners);
        mForm.load(mStorage);

        final View view = mForm.getView(this);
        final String label = getIntent().getStringExtra(EXTRA_LABEL);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The form's layout may lack a toolbar; the title is shown only when both a label and a
        // toolbar exist.
        if (label != null && toolbar != null) {
            toolbar.setTitle(label);
            toolbar.setVisibility(View.VISIBLE);
        }
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mForm != null) {
            save();
        }
    }

    @Override
    public void save() {
        // Invalid values are not written at all, so a form with any wrong value leaves the stored
        // preferences unchanged.
        if (mForm.validate(mStorage)) {
            mForm.save(mStorage);
        } else {
            LOG.warning("Form values are not valid, not saved");
        }
    }
}
