/*
 * Keeps every setting in the fragment arguments Bundle, and onCreateDialog builds the AlertDialog
 * from that Bundle. The setters chain and must run before the dialog is created, as they are read
 * only there.
 */
package cz.dorvezo.softphone.call.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Alert shown on the call screen: a title, an optional message and up to two buttons.
 * Subclasses react to the buttons in {@link #onPositiveClicked()} and {@link #onNegativeClicked()}.
 */
public class CallAlertDialog extends BaseDialogFragment {
    /**
     * Bundle keys for the title string and the resource ids of the message and the two buttons.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";

    /**
     * Creates and attaches the Bundle on first use, so the setters and onCreateDialog all work on
     * the same one.
     */
    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public CallAlertDialog setTitle(String title) {
        args().putString(TITLE, title);
        return this;
    }

    /**
     * The message and the buttons take resource ids, while the title is a plain String.
     */
    public CallAlertDialog setMessage(@StringRes int message) {
        args().putInt(MESSAGE, message);
        return this;
    }

    public CallAlertDialog setPositiveButton(@StringRes int text) {
        args().putInt(POSITIVE, text);
        return this;
    }

    public CallAlertDialog setNegativeButton(@StringRes int text) {
        args().putInt(NEGATIVE, text);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = args();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(TITLE));
        // 0 marks an unset id, since getInt returns 0 for a missing key, so a missing message or
        // button is left out.
        if (args.getInt(MESSAGE) != 0) {
            builder.setMessage(args.getInt(MESSAGE));
        }
        if (args.getInt(POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(POSITIVE), (dialog, which) -> onPositiveClicked());
        }
        if (args.getInt(NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(NEGATIVE), (dialog, which) -> onNegativeClicked());
        }
        // Runs after the standard parts, so a subclass can add to them or override them before
        // create().
        onPrepareDialog(builder);
        return builder.create();
    }

    protected void onPrepareDialog(AlertDialog.Builder builder) {
    }

    /**
     * Empty defaults, so a subclass overrides only the buttons it uses.
     */
    protected void onPositiveClicked() {
    }

    protected void onNegativeClicked() {
    }
}
