package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

/**
 * A button with the widget's title, its description below. A tap sets the value to true, which its key stores
 * and its listeners (e.g. conditions) are told of; its "action" (see {@link Action#inflate}) is done.
 */
public class ButtonWidget extends KeyedWidget {
    private static final Log LOG = createLog(ButtonWidget.class);
    private final Action mAction;

    public ButtonWidget(Json.Dict desc) {
        super(LOG, desc);
        mAction = Action.inflate(desc.get("action"));
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout layout = createParentLayout(activity);
        final Button button = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
        button.setText(mTitle);
        button.setEnabled(!mReadOnly);
        button.setOnClickListener(v -> {
            valueChanged(Boolean.TRUE);
            if (mAction != null) {
                mAction.execute();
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
