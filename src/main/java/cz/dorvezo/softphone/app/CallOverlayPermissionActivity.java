/*
 * Asks the user once to allow drawing over other apps, showing a dialog with a "don't ask"
 * checkbox. onCreate checks a persisted flag and either finishes at once or builds the dialog.
 * Grant opens the system overlay-permission screen, and onActivityResult then has
 * InCallOverlayManager post its message. Dismissal stores the flag when the checkbox was ticked
 * and stops the call button and video services.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.util.ViewUtil;

/**
 * A dialog that asks a user to allow <i>Show video outside</i> option.
 * Once the user checks "don't ask" and the dialog is dismissed, it is not shown anymore.
 */
public class CallOverlayPermissionActivity extends Activity {

    private static final String HIVE_NAME = "overlay_dialog";
    private static final String KEY_NAME = "dialog_shown";
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1001;
    private InCallOverlayManager mInCallOverlayManager;
    /**
     * Holds whether the dialog should stay suppressed; it starts from the persisted flag and then
     * follows the checkbox.
     */
    private Boolean mDialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInCallOverlayManager = getService(InCallOverlayManager.class);

        // When the dialog was already suppressed, the activity finishes without showing any UI.
        mDialogShown = !shouldShowOverlayDialog();
        if (mDialogShown) {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_needed);
        builder.setPositiveButton(R.string.grant, (dialog, which) -> {
            // Before opening the settings screen, the overlay manager is told not to show its
            // overlay.
            mInCallOverlayManager.setDoNotShowOverlay(true);
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        });

        View dialogView = LayoutInflater.from(this).inflate(R.layout.overlay_permission_dialog, null);
        CompoundButton checkBox = dialogView.findViewById(R.id.check_dont_ask);
        // Ticking or unticking only updates the field; nothing is stored until the dialog is
        // dismissed.
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            mDialogShown = checked;
        });

        String text = AndroidUtil.getResources().getString(R.string.show_video_outside_message,
                AndroidUtil.getResources().getString(R.string.app_name));
        TextView textview = dialogView.findViewById(R.id.overlay_dialog_message);
        textview.setText(text);

        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });

        builder.setOnDismissListener(dialog -> {
            // The value "true" is stored only when "don't ask" is ticked, so cancelling without
            // ticking lets the dialog appear again next time.
            if (mDialogShown) {
                Instance.Settings.setPrivateValue(HIVE_NAME, KEY_NAME, String.valueOf(true));
            }
            // Both services are stopped through posted runnables on every dismissal, including
            // after Grant.
            AndroidUtil.handler.post(() -> stopService(new Intent(this, CallActivityButtonService.class)));
            AndroidUtil.handler.post(() -> stopService(new Intent(this, VideoService.class)));
        });

        AlertDialog alertDialog = builder.create();
        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so returning from settings always posts the overlay message
        // and finishes, whether or not permission was granted.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            mInCallOverlayManager.postShowOverlayMessage();
            finish();
        }
    }

    /**
     * Returns false when preferences are not loaded. Otherwise it returns true unless the stored
     * value parses as true; for example a missing value or "false" returns true.
     */
    public static boolean shouldShowOverlayDialog() {
        if (Instance.preferences != null) {
            String dialogShown = Instance.Settings.getPrivateValue(HIVE_NAME, KEY_NAME);
            return dialogShown == null || !Boolean.parseBoolean(dialogShown);
        }
        return false;
    }
}
