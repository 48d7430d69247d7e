package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

/**
 * Asks whether to reset the application (remove all its settings and accounts) and does it: the reset is
 * requested and the application terminates, the reset takes place on its way down, and the application starts
 * again (its launcher, the login screen). Started with
 * {@link #FORCE_RESET_APP_ACTION}, it only tells the user that the application resets.
 */
public class ResetActivity extends Activity {
    public static final String FORCE_RESET_APP_ACTION = "cz.dorvezo.forms.action.FORCE_RESET_APP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean forced = FORCE_RESET_APP_ACTION.equals(getIntent().getAction());
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.reset_app_title)
                .setMessage(forced ? R.string.reset_app_forced_message : R.string.reset_app_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> reset())
                .setCancelable(!forced);
        if (!forced) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish());
        }
        final AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    private void reset() {
        CloudphoneApplication.instance().requestReset();
        finish();
        Application.terminator.setIsTerminatePartially(true);
        Application.terminator.execute();
    }
}
