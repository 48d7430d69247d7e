/*
 * Shows a three-button dialog asking the user to rate the app and records the outcome in the
 * shared `lastRateAppQuery` setting. The current time is stored when the dialog opens; "rate now"
 * then overwrites it with -2 and "no thanks" with -1, while "later" keeps the timestamp. Rating
 * opens the store's market link and falls back to the web page. Any button, or pausing the
 * activity, dismisses the dialog and finishes the activity.
 */
package cz.dorvezo.softphone.call;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.util.ViewUtil;

public class RateAppActivity extends Activity {

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = AndroidUtil.getResources().getString(R.string.rate_app_title, AndroidUtil.getResources().getString(R.string.app_name));
        mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(AndroidUtil.getResources().getString(R.string.rate_message))
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    SoftphoneGuiContext.instance().lastRateAppQuery.set(-2L);
                    rateApp();
                    finishDialog();
                })
                .setNegativeButton(R.string.rate_no_thanks, (dialog, which) -> {
                    SoftphoneGuiContext.instance().lastRateAppQuery.set(-1L);
                    finishDialog();
                })
                .setNeutralButton(R.string.rate_later, (dialog, which) -> finishDialog())
                .create();
        ViewUtil.setDialogShowListener(mDialog);

        // Stored before showing, so the timestamp stays recorded even if the user leaves without
        // pressing a button.
        SoftphoneGuiContext.instance().lastRateAppQuery.set(DateTimeFormatter.INSTANCE.getCurrentTime().getTime());
        mDialog.show();

    }

    public void rateApp() {
        try {
            // The market scheme needs an app that handles it; without one,
            // `ActivityNotFoundException` switches to the web URL.
            startActivity(rateIntentForUrl("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"));
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // `NO_HISTORY` keeps the store screen out of the back stack, and `NEW_DOCUMENT` with
        // `MULTIPLE_TASK` opens it in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    private void finishDialog() {
        if (mDialog != null)
            mDialog.dismiss();

        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the screen acts like "later": the dialog closes without changing the stored
        // value.
        finishDialog();
        super.onPause();
    }
}
