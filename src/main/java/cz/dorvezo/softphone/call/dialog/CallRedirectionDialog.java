/*
 * Shows an activity laid out as a dialog that offers two choices: the app behind an initial phone
 * account, or this app. It talks to its caller through a pair of Messengers. showDialog starts it
 * in a new task and passes a request Messenger that wraps the caller's callback. The activity
 * sends requests carrying replyTo set to its own response Messenger, which handles state and
 * finish replies. A -1 request carries a boolean "message" extra and -4 asks for state; replies of
 * -2 switch between the options and the progress view, and -3 closes the dialog. A touch outside
 * the root view, Back, and leaving the app all finish and remove the task.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telecom.PhoneAccountHandle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public class CallRedirectionDialog extends AppCompatActivity {

    /**
     * Intent extra keys shared by showDialog, which writes them, and onCreate, which reads them.
     */
    private static final String DIALOG_INTERFACE = "dialogInterface";
    private static final String INITIAL_PHONE_ACCOUNT = "initialPhoneAccount";

    private ViewGroup mRoot;

    private ViewGroup mInitialOption;
    private ViewGroup mRedirectOption;

    private ViewGroup mProgress;

    /**
     * Comes from the launching intent; when that extra is missing it is null, and then neither
     * clicks nor onStart send anything.
     */
    private Messenger mRequestMessenger;
    /**
     * Assigned at the end of onCreate, after the click listener is created; the listener reads the
     * field when a click happens, so its requests still carry this Messenger.
     */
    private Messenger mResponseMessenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_call_redirection);

        Intent intent = getIntent();
        PhoneAccountHandle initialAccountHandle = intent.getParcelableExtra(INITIAL_PHONE_ACCOUNT);
        mRequestMessenger = intent.getParcelableExtra(DIALOG_INTERFACE);

        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        if (initialAccountHandle != null) {
            try {
                // A failed lookup leaves applicationInfo null, so the name and icon fall back to
                // R.string.current_dialer and R.drawable.ic_phone_settings.
                applicationInfo = pm.getApplicationInfo(initialAccountHandle.getComponentName().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        String appNameInitial = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : AndroidUtil.getResources().getString(R.string.current_dialer));
        String appNameRedirect = AndroidUtil.getApplicationName();
        Drawable appIconInitial = applicationInfo != null ? pm.getApplicationIcon(applicationInfo) : AndroidUtil.getDrawable(R.drawable.ic_phone_settings);
        Drawable appIconRedirect = AndroidUtil.getApplicationIcon();

        ((ImageView) findViewById(R.id.initial_app_icon)).setImageDrawable(appIconInitial);
        ((ImageView) findViewById(R.id.redirection_app_icon)).setImageDrawable(appIconRedirect);
        ((TextView) findViewById(R.id.initial_app_name)).setText(appNameInitial);
        ((TextView) findViewById(R.id.redirection_app_name)).setText(appNameRedirect);

        mRoot = findViewById(R.id.redirection_dialog_root);
        mInitialOption = findViewById(R.id.vg_initial_dialer_option);
        mRedirectOption = findViewById(R.id.vg_redirect_dialer_option);
        mProgress = findViewById(R.id.vg_redirection_dialog_progress);

        // The two options only become clickable when an initial account exists; otherwise the
        // dialog goes straight to progress under this app's name.
        if (initialAccountHandle != null) {
            View.OnClickListener listener = (view) -> {
                if (mRequestMessenger == null)
                    return;
                // -1: toggle redirection request
                Message msg = Message.obtain(null, -1);
                // Tapping the initial option sends false and tapping the redirect option sends
                // true. The progress title is set to the chosen app's name before the request is
                // sent, so it is ready when a -2 reply shows progress.
                boolean redirecting = view.getId() == R.id.vg_redirect_dialer_option;
                if (view.getId() == R.id.vg_initial_dialer_option) {
                    TextView title = findViewById(R.id.redirection_dialog_progress_title);
                    title.setText(AndroidUtil.getResources().getString(R.string.notification_call_redirection_with_dialer, appNameInitial));
                }
                if (view.getId() == R.id.vg_redirect_dialer_option) {
                    TextView title = findViewById(R.id.redirection_dialog_progress_title);
                    title.setText(AndroidUtil.getResources().getString(R.string.notification_call_redirection_with_dialer, appNameRedirect));
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("message", redirecting);
                msg.setData(bundle);
                // Without replyTo the caller would have no Messenger through which to answer with
                // -2 or -3.
                msg.replyTo = mResponseMessenger;
                try {
                    mRequestMessenger.send(msg);
                } catch (RemoteException e) {
                }
            };
            mInitialOption.setOnClickListener(listener);
            mRedirectOption.setOnClickListener(listener);
        } else {
            // No initial dialer known, show progress
            TextView title = findViewById(R.id.redirection_dialog_progress_title);
            title.setText(AndroidUtil.getResources().getString(R.string.notification_call_redirection_with_dialer, appNameRedirect));
            showProgress(true);
        }

        // Built in onCreate on the main thread, so the Handler uses that thread's looper and
        // replies can update views directly; codes other than -2 and -3 are ignored.
        mResponseMessenger = new Messenger(new Handler((msg) -> {
            Bundle data = msg.getData();
            switch (msg.what) {
                case -2: // redirection state
                    // A missing "message" key counts as false, which shows the options again.
                    showProgress(data.getBoolean("message", false));
                    break;
                case -3: // finish
                    dismiss();
                    break;
            }
            return false;
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start so that the views can be brought back in line with the caller's
        // state after the activity returns to the foreground.
        if (mRequestMessenger != null) {
            // -4: request current state
            Message msg = Message.obtain(null, -4);
            msg.replyTo = mResponseMessenger;
            try {
                mRequestMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    static public void showDialog(Context context, PhoneAccountHandle initialAccount, CallRedirectionDialogInterface dialogInterface) {
        Intent intent = new Intent(context, CallRedirectionDialog.class);
        // FLAG_ACTIVITY_NEW_TASK allows the activity to be started from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INITIAL_PHONE_ACCOUNT, initialAccount);
        // Messenger is Parcelable, so the caller's callback, wrapped in a Handler on the calling
        // thread's looper, can travel as an intent extra.
        intent.putExtra(DIALOG_INTERFACE, new Messenger(new Handler(dialogInterface)));
        context.startActivity(intent);
    }

    /**
     * Passing true hides both options with INVISIBLE, which keeps their space, and shows progress;
     * passing false shows the options and removes progress from the layout with GONE.
     */
    public void showProgress(boolean redirection) {
        mInitialOption.setVisibility(redirection ? View.INVISIBLE : View.VISIBLE);
        mRedirectOption.setVisibility(redirection ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(redirection ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        // finishAndRemoveTask also removes the task that NEW_TASK created, so nothing of the
        // dialog is left in the recent tasks list.
        finishAndRemoveTask();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        mRoot.getHitRect(rect);
        // Only an ACTION_DOWN that falls outside mRoot's hit rect dismisses the dialog, and the
        // event is still passed on to super afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !rect.contains((int) ev.getX(), (int) ev.getY())) {
            dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint is called when the user moves away, for example by pressing Home, so the
        // dialog closes instead of staying behind.
        dismiss();
    }
}
