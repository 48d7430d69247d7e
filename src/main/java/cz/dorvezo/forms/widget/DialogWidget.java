/*
 * Builds a form button that opens a DialogFragment named by class in the widget's description,
 * with the description text below it. The fragment class is looked up and instantiated by
 * reflection on every tap, so each tap shows a new dialog. A BackupActionFragment is also given a
 * callback that hides the widget through showView when the dialog reports a deletion.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.fragment.BackupActionFragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

/**
 * A button with the widget's title opening a dialog of the app, e.g.
 * {@code {"type": "dialog", "title": "...", "fragment": "cz.dorvezo.forms.fragment.BackupActionFragment"}}.
 * A {@link BackupActionFragment} hides the widget once it deleted the backup.
 */
public class DialogWidget extends Widget {

    public static class Attributes extends Widget.Attributes {
        public static final String FRAGMENT = "fragment";
    }

    private static final Log LOG = createLog(DialogWidget.class);
    private final String mFragment;

    public DialogWidget(Json.Dict desc) {
        super(LOG, desc);
        mFragment = Types.getString(desc.get(Attributes.FRAGMENT));
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout layout = createParentLayout(activity);
        final Button button = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
        button.setText(mTitle);
        button.setOnClickListener(v -> {
            try {
                // The class needs a public no-argument constructor and must be a DialogFragment. A
                // null or unknown name, a failing constructor or a failed cast is caught below and
                // only logged, so nothing is shown.
                final DialogFragment dialog = (DialogFragment) Class.forName(mFragment).getConstructor().newInstance();
                if (dialog instanceof BackupActionFragment) {
                    ((BackupActionFragment) dialog).setWidgetRefreshListener(deleted -> showView(!deleted));
                }
                // The class name doubles as the fragment tag.
                dialog.show(activity.getSupportFragmentManager(), mFragment);
            } catch (ReflectiveOperationException | RuntimeException e) {
                mLog.error("Cannot open %s: %s", mFragment, e);
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        final View description = createDescriptionView(activity);
        if (description != null) {
            layout.addView(description);
        }
        return layout;
    }
}
