/*
 * Shows a keyed form value as a chosen file: a title row, the selected file's name and an optional
 * description. Tapping the view opens the system content picker, filtered by the configured MIME
 * type. The stored value is a path string; only its last name part is shown, or a no-file text
 * when it is empty. setFileName shows a new name and reports it through valueChanged.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

/**
 * A file picker widget for choosing a file from a file manager.
 *
 * @uidocs xmldoc.uidocs
 */
public class FileWidget extends KeyedWidget {

    public static class Attributes extends KeyedWidget.Attributes {
        /**
         * The MIME type of the files offered by the system file picker (e.g. `image/*`).
         * All types are offered when it is not set.
         */
        public static final String TYPE = "type";
    }

    /**
     * Request code shared by all instances when launching the picker. If it is -1 at click time,
     * it is set from the title's hash code.
     */
    public static int sRequestCode;

    private static final Log LOG = Widget.createLog(FileWidget.class);
    private String mType;

    private TextView mFilename;

    public FileWidget(Json.Dict desc) {
        super(LOG, desc);
        final String type = desc == null ? null : Types.getString(desc.get(Attributes.TYPE));
        mType = CollectionUtil.coalesce(type, "*/*");
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        // The label is refreshed only once the view exists, because mFilename is assigned in
        // createView.
        if (viewCreated()) {
            showFileName(getValue());
        }
    }

    @Override
    protected View createView(Activity activity) {
        // No view is built when there is no title.
        if (mTitle == null) {
            return null;
        }
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        final TextView title = (TextView) createTitleView(activity);
        title.setText(mTitle);
        // Bottom padding is removed so the title sits close to the file name below it.
        title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), 0);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mFilename = ViewUtil.API.createTextView(activity, R.attr.settingsSelectStyle);
        showFileName(getValue());
        root.addView(mFilename);

        if (mDescription != null) {
            final TextView description = (TextView) createDescriptionView(activity);
            description.setText(mDescription);
            root.addView(description);
            description.setEnabled(false);
        }

        root.setOnClickListener(view -> {
            // Taps are ignored on a read-only widget.
            if (mReadOnly) return;
            if (sRequestCode == -1) {
                sRequestCode = getTitle().hashCode();
            }
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened
            // as a stream. The result comes back to the activity's onActivityResult with
            // sRequestCode.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mType);
            activity.startActivityForResult(intent, sRequestCode);
        });

        return root;
    }

    public void setFileName(String fileName) {
        showFileName(fileName);
        // A null name is stored as an empty string, which showFileName displays as the no-file
        // text.
        valueChanged(fileName == null ? "" : fileName);
    }

    /**
     * This overload turns null into an empty string and any other value into its string form.
     */
    public void showFileName(Object value) { 
        showFileName(value == null ? "" : value.toString());
    }

    public void showFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            mFilename.setText(AndroidUtil.getResources().getString(R.string.no_file));
        } else {
            // File is used only to drop the directory part; for example, /storage/docs/a.pdf is
            // shown as a.pdf.
            File file = new File(fileName);
            mFilename.setText(file.getName());
        }
    }

}
