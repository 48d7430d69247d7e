/*
 * Shows a message from its arguments with one positive and one negative button, and forwards the
 * pressed button to a Listener. The showSettings argument picks the negative button: settings when
 * true, go back when false. The listener passed to newInstance lives only in a field, so after the
 * fragment is recreated it is taken from the activity instead, when the activity implements
 * Listener.
 */
package cz.dorvezo.wizard;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.R;

/**
 * Explains to the user why a wizard page's request (e.g. a permission) matters after the user refused it.
 * The user can go on anyway, go back to the page or, when the refusal is for good, open the application settings.
 */
public class ClarificationDialog extends DialogFragment {
    /**
     * Text and showSettings go into the arguments bundle so that they survive recreation; the
     * listener cannot go there.
     */
    private static final String ARG_SHOW_SETTINGS = "show_settings";
    private static final String ARG_TEXT = "text";

    public interface Listener {
        void onClarificationContinue();

        void onClarificationSettings();

        void onClarificationRetry();
    }

    private Listener mListener;

    public static ClarificationDialog newInstance(boolean showSettings, String text, Listener listener) {
        final ClarificationDialog dialog = new ClarificationDialog();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_SETTINGS, showSettings);
        args.putString(ARG_TEXT, text);
        dialog.setArguments(args);
        // A plain field, so a restored instance starts with it null.
        dialog.mListener = listener;
        return dialog;
    }

    @Nullable
    private Listener getListener() {
        // This falls back to the activity when no listener was set or after recreation. With
        // neither available, the buttons only dismiss the dialog and no callback runs.
        if (mListener == null && getActivity() instanceof Listener) {
            mListener = (Listener) getActivity();
        }
        return mListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final boolean showSettings = args.getBoolean(ARG_SHOW_SETTINGS);
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString(ARG_TEXT))
                .setPositiveButton(R.string.wizard_i_understand, (d, which) -> {
                    if (getListener() != null) getListener().onClarificationContinue();
                });
        if (showSettings) {
            builder.setNegativeButton(R.string.settings, (d, which) -> {
                if (getListener() != null) getListener().onClarificationSettings();
            });
        } else {
            builder.setNegativeButton(R.string.wizard_go_back, (d, which) -> {
                if (getListener() != null) getListener().onClarificationRetry();
            });
        }
        return builder.create();
    }
}
