/*
 * Shows a five-star dialog; Send stays disabled until at least one star is set, then the rounded
 * star count goes to RateCallQuality.report. Send, cancel, back and leaving the screen (onPause)
 * all go through finishDialog, which dismisses the dialog and finishes the activity, so the
 * activity never outlives its dialog.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.ViewUtil;

/**
 * Asks the user to rate the quality of the call of the "call_id" extra from 1 to 5 stars and reports the rating
 * ({@link RateCallQuality}).
 */
public class RateCallQualityActivity extends Activity {

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String callId = getIntent().getStringExtra("call_id");
        // Without a call id there is nothing to rate, so the activity closes before building any
        // UI.
        if (callId == null) {
            finish();
            return;
        }

        final RatingBar ratingBar = new RatingBar(this);
        ratingBar.setNumStars(5);
        // Whole-star steps keep the rating at 0 to 5, so rounding gives 1 to 5 once Send is
        // enabled.
        ratingBar.setStepSize(1f);
        final FrameLayout content = new FrameLayout(this);
        content.addView(ratingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rate_call_quality_title)
                .setView(content)
                .setPositiveButton(R.string.send, (dialog, which) -> {
                    RateCallQuality.report(callId, Math.round(ratingBar.getRating()));
                    finishDialog();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finishDialog())
                .setOnCancelListener(dialog -> finishDialog())
                .create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
        // Buttons exist only after show(), so disabling must come after it; the rating starts at
        // 0, so Send starts off.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) ->
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(rating >= 1f));
    }

    /**
     * Can run more than once, for example a click followed by onPause; mDialog is null when
     * onCreate closed early.
     */
    private void finishDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the screen discards the dialog without sending a rating.
        finishDialog();
        super.onPause();
    }
}
