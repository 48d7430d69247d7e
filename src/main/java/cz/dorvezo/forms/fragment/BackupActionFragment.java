/*
 * Shows a bottom sheet listing share, restore, delete and cancel actions for the event history
 * backup file, and runs the one the user picks. The list position is the action code: the adapter
 * is built from four strings in the same order as the ACTION_ constants, and onItemClick switches
 * on that position. Each click runs its action first and then dismisses the sheet. The result of a
 * delete goes to an optional WidgetRefreshListener, which the caller sets with
 * setWidgetRefreshListener.
 */
package cz.dorvezo.forms.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupActionFragment extends BottomSheetDialogFragment {
    public static final String MIME_TYPE = "text/plain";

    /**
     * These values equal list positions; reordering them or the strings in getAdapter would run
     * the wrong action.
     */
    public static final int ACTION_SHARE = 0;
    public static final int ACTION_RESTORE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_CANCEL = 3;

    private WidgetRefreshListener mWidgetRefreshListener;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Applies the bottom sheet theme in onCreate, before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.HistoryBackupBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Theme.getColor("@toolbar_background"));
        // A divider height of 0 removes the lines between rows.
        listView.setDividerHeight(0);
        listView.setAdapter(getAdapter());
        // Every click, including cancel, dismisses the sheet, and only after the action has run.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            onItemClick(adapterView, view, position, id);
            dismiss();
        });

        return listView;
    }

    private BackupActionItemAdapter getAdapter() {
        // This order sets positions 0 to 3, which onItemClick reads as ACTION_SHARE through
        // ACTION_CANCEL.
        final List<String> actionItemList = TextUtil.getStrings(R.string.share, R.string.restore, R.string.delete, R.string.cancel);

        final List<SpannableString> spannableStringList = new ArrayList<>();
        for (String item : actionItemList) {
            // Each label is wrapped in the app's font span before it is shown.
            spannableStringList.add(Util.getFontSpannableString(item));
        }

        return new BackupActionItemAdapter(getActivity(), spannableStringList);
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The backup path is looked up again on each click, so every action uses the current path.
        final File file = new File(GuiContext.instance().getEventHistoryBackupFilePath());

        switch (position) {
            case ACTION_SHARE:
                // The file is copied into cache storage to get a shareable Uri. If the Uri is
                // null, sharing is skipped without any message.
                final Uri backupFile = FileStorageManager.getInstance().saveToCache(file, file.getName());
                if (backupFile != null) {
                    Util.ShareFileRequest request = new Util.ShareFileRequest.Builder()
                            .setUri(backupFile)
                            .setTitle(getString(R.string.share_event_history))
                            .setMimeType(MIME_TYPE)
                            .setSubject(getString(R.string.event_history_backup))
                            .build();
                    Util.shareFile(getActivity(), request, 0);
                }
                break;

            case ACTION_RESTORE:

                // After a successful restore the user must press OK, which then calls
                // Application.terminator.execute. The dialog is not cancelable, so back or an
                // outside tap cannot skip this step.
                if (GuiContext.instance().restoreEventHistory()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.success);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        Application.terminator.execute();
                    });
                    builder.setMessage(R.string.backup_restored_msg);
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    ViewUtil.setDialogShowListener(dialog);
                    dialog.show();
                } else {
                    // A failed restore only shows a long toast.
                    Toast.makeText(getContext(), R.string.unable_to_restore_history, Toast.LENGTH_LONG).show();
                }
                break;

            case ACTION_DELETE:
                // delete returns false when the file is absent or cannot be removed; the listener
                // gets that result either way.
                boolean isFileDeleted = file.delete();
                if (mWidgetRefreshListener != null) {
                    mWidgetRefreshListener.refreshOnDelete(isFileDeleted);
                }
                break;

            // ACTION_CANCEL and any other position do nothing here beyond the dismiss in the click
            // listener.
            default:
                // NOOP
                break;
        }
    }

    /**
     * Inflates history_backup_action_item rows and puts one styled label in each; list rows and
     * drop-down rows use the same code path.
     */
    class BackupActionItemAdapter extends ArrayAdapter<SpannableString> {
        private Context mContext;

        public BackupActionItemAdapter(@NonNull Context context, @NonNull List<SpannableString> objects) {
            super(context, R.layout.history_backup_action_item, objects);
            this.mContext = context;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when the
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.history_backup_action_item, null);
                holder = new ViewHolder();
                holder.mItemView = convertView.findViewById(R.id.item_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mItemView.setText(getItem(position));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getDropDownView(position, convertView, parent);
        }

        class ViewHolder {
            TextView mItemView;
        }
    }

    public void setWidgetRefreshListener(WidgetRefreshListener listener) {
        this.mWidgetRefreshListener = listener;
    }

    /**
     * Called after a delete action with the boolean result of File.delete.
     */
    public interface WidgetRefreshListener {
        void refreshOnDelete(boolean isDeleted);
    }
}
