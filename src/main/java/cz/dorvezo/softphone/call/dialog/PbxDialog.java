/*
 * Shows a single-line text field filled with the id kept in the fragment arguments. On the
 * positive button it passes the trimmed text and true to the listener's onSaSVerified. setId
 * stores the value in the arguments rather than in a field, so the value is kept when the fragment
 * is recreated. onPrepareDialog reads it back each time the dialog is built.
 */
package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.util.Units;

/**
 * ZRTP verification: lets the user confirm (and edit) the name of the party or PBX the short authentication
 * string was compared with.
 */
public class PbxDialog extends CallAlertDialog {
    private static final String ID = "id";

    private CallDialogManager.PbxDialogListener mListener;
    private EditText mIdView;

    public void setPbxDialogListener(CallDialogManager.PbxDialogListener listener) {
        mListener = listener;
    }

    public PbxDialog setId(String id) {
        // Reuses any existing arguments so entries already stored there are kept, and returns this
        // so the call can be chained.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putString(ID, id);
        setArguments(args);
        return this;
    }

    @Override
    protected void onPrepareDialog(AlertDialog.Builder builder) {
        mIdView = new EditText(requireContext());
        mIdView.setSingleLine();
        mIdView.setText(getArguments() != null ? getArguments().getString(ID) : null);
        FrameLayout container = new FrameLayout(requireContext());
        int padding = Units.dp(20);
        container.setPadding(padding, 0, padding, 0);
        container.addView(mIdView);
        builder.setView(container);
    }

    @Override
    protected void onPositiveClicked() {
        if (mListener != null) {
            // Leading and trailing spaces are trimmed, so a field holding only spaces passes an
            // empty string.
            mListener.onSaSVerified(mIdView.getText().toString().trim(), true);
        }
    }
}
