/*
 * Builds the root view of a whole form: a toolbar with the form title, hidden when there is none,
 * above a scroll view holding the widgets that WidgetList lays out. Creating the view also
 * registers the form with the forms activity, when it runs in one. onActivityResult hands a picked
 * file's URI to the FileWidget that requested it.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole form, as {@link cz.dorvezo.theme.Theme#getForm(String)} gives it:
 * {@code {"title": "...", "widgets": [{...}, ...]}}. Its view is a toolbar with the title above the scrolling
 * widgets (R.id.toolbar, R.id.content).
 */
public class Form extends WidgetList {

    public Form(Json.Dict desc) {
        super(desc);
    }

    public static Form inflate(Json.Dict desc) {
        return new Form(desc);
    }

    @Override
    protected View createView(Activity activity) {
        if (activity instanceof cz.dorvezo.forms.activity.Activity) {
            ((cz.dorvezo.forms.activity.Activity) activity).addForm(this);
        }
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        final Toolbar toolbar = new Toolbar(activity);
        toolbar.setId(R.id.toolbar);
        toolbar.setTitle(mTitle);
        if (mTitle == null) {
            toolbar.setVisibility(View.GONE);
        }
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final NestedScrollView content = new NestedScrollView(activity); // lets the lists of the widgets show all their rows
        content.setId(R.id.content);
        content.addView(super.createView(activity));
        // A zero height with weight 1 makes the scroll view fill all the height left under the
        // toolbar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the file request that carries a data URI is handled; every
        // other result is ignored.
        if (requestCode != FileWidget.sRequestCode || resultCode != android.app.Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        final List<FileWidget> widgets = new ArrayList<>();
        findWidgets(FileWidget.class, widgets);
        for (FileWidget widget : widgets) {
            // A single file widget takes the result outright. With several, only a widget whose
            // title's hashCode equals the request code is given the URI, and the first match ends
            // the search.
            if (widgets.size() == 1 || (widget.getTitle() != null && widget.getTitle().hashCode() == requestCode)) {
                widget.setFileName(data.getData().toString());
                return;
            }
        }
    }

    @Override
    protected View createTitleView(Activity activity) {
        // the title is in the toolbar
        return null;
    }
}
