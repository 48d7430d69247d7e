/*
 * Bridges native code to the Android UI for Office 365 sign-in: native code calls these methods to
 * report an expired token, open an authorization page or report a missing subscription. Choosing
 * re-authorize in the expiry dialog calls back into native code.
 */
package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.contact.auth.Office365AuthActivity;

public class Office365AppInterface_Android {

    @JNI
    public void onOAuthAccessTokenExpired() {
        final Context ctx = AndroidUtil.getContext();
        // A dialog needs an Activity context; otherwise the expiry is dropped and no
        // re-authorization is requested.
        if (!(ctx instanceof Activity)) {
            return; // no activity to show the dialog in
        }
        new AlertDialog.Builder(ctx)
            .setTitle(R.string.confirmation)
            .setMessage(R.string.office365_token_expired)
            .setPositiveButton(R.string.re_authorize, (dialog, which) -> {
                requestRauthorizeAccessToken();
                dialog.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
            .create()
            .show();
    }

    @JNI
    public void openUrl(String url, boolean showAlert) {
        final Context context = AndroidUtil.getContext();
        // The new-task flag lets this start from a non-Activity context.
        context.startActivity(new Intent(context, Office365AuthActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("extra_url_to_load", url)
            .putExtra("extra_show_alert", showAlert)
        );
    }

    @JNI
    public void onNoOffice365Subscription() {
        // Uses the application instance, so no current activity is needed.
        Toast.makeText(Application.instance(), R.string.no_office365_subscription_text,
                Toast.LENGTH_LONG).show();
    }

    @JNI
    public native void requestRauthorizeAccessToken();
}
