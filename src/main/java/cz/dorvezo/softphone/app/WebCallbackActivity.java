/*
 * Shows a dialog that counts down 30 seconds while waiting for a web-requested callback. On
 * Android O and later it also listens for the phone to ring so the incoming call can be answered
 * automatically. onCreate finishes at once without the answer-calls permission; otherwise it
 * registers the call-state listener, starts a once-a-second timer that rewrites the dialog text,
 * and shows the dialog. A ringing call, the cancel button and the timer running out all go through
 * unRegisterListenerAndFinish, which tears down the dialog, timer and listener before finishing.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.ViewUtil;

public class WebCallbackActivity extends SoftphoneActivity {
    private static final Log LOG = new Log(WebCallbackActivity.class);
    /**
     * Set to null once torn down; onTick checks it before touching the message.
     */
    private AlertDialog mDialog;
    private CountDownTimer mTimer;
    /**
     * Assigned by registerListener and cleared on the main thread by unRegisterListener.
     */
    private PhoneStateListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasPermission()) {
            LOG.fail("Missing permission to answer call");
            finish();
            return;
        }
        // Answering incoming calls is only possible from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerListener();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.web_callback);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setNegativeButton(R.string.web_callback_waiting_cancel, (dialog, which) -> {
            dialog.dismiss();
            unRegisterListenerAndFinish();
        });
        // The initial text matches the timer's 30 second length until the first tick replaces it.
        builder.setMessage(AndroidUtil.getResources()
                .getString(R.string.web_callback_waiting, "30"));

        // Runs 30000 ms in total and ticks every 1000 ms; each tick shows whole seconds left, so
        // 29600 ms becomes 29.
        mTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished == 0) {
                    return;
                }
                if (mDialog != null) {
                    mDialog.setMessage(AndroidUtil.getResources()
                            .getString(R.string.web_callback_waiting,
                                    String.valueOf(millisUntilFinished / 1000)));
                }
            }

            public void onFinish() {
                unRegisterListenerAndFinish();
            }
        };

        mTimer.start();
        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
    }

    /**
     * True only when the auto-answer setting is on and hasPermission holds.
     */
    public static boolean shouldStart() {
        return SoftphoneGuiContext.instance().webCallbackAutoAnswer.get()
                && hasPermission();
    }

    /**
     * Returns false below Android O whatever has been granted, since ANSWER_PHONE_CALLS exists
     * only from O.
     */
    public static boolean hasPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AndroidUtil.checkPermission(android.Manifest.permission.ANSWER_PHONE_CALLS);
    }

    /**
     * Can be reached more than once, from ringing, cancel or timeout; the null checks and
     * isFinishing keep a repeated call from dismissing, cancelling or finishing twice.
     */
    private void unRegisterListenerAndFinish() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        unRegisterListener();

        if (!isFinishing()) {
            finish();
        }
    }

    private void unRegisterListener() {
        // MUST listen and cancel listening on the main (UI) thread:
        AndroidUtil.handler.post(() -> {
            if (mListener != null) {
                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    telephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
                }
                mListener = null;
            }
        });
    }

    private void registerListener() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Only the RINGING state triggers the answer; other call-state changes are
                // ignored.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    GsmCallUtil.acceptRingingCall();
                    unRegisterListenerAndFinish();
                }
            }
        };

        if (telephonyManager != null) {
            telephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
