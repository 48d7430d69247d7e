/*
 * Turns requests arriving through the methods marked @JNI into Android UI actions. Most alerts
 * become long toasts. Some cases open dialogs: choosing between a forced and a default account,
 * GSM permission denial, deleting all accounts, and missing permissions. Others start activities,
 * copy to the clipboard or open URLs. Subclasses supply the activity classes, message composition
 * and the controlled call. The UI context comes from AndroidUtil.getContext() or
 * Application.instance(), and the dialogs depend on that context being usable for UI.
 */
package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.PermissionActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete subclasses must implement the three message methods, getControlledCall and the two
 * activity-class hooks; every other hook has a default here, several of them no-ops.
 */
public abstract class CallHandlerAppInterface
{
    private static final Log LOG = new Log(CallHandlerAppInterface.class);

    @JNI
    public void showMaxCallAlert(int max) {
        // Uses the current context rather than the Application, and fills the max value into the
        // format string.
        Context ctx = AndroidUtil.getContext();
        Toast.makeText(ctx, ctx.getString(R.string.max_call_limit, max), Toast.LENGTH_LONG).show();
    }
    /**
     * Long toast on the Application context, so it can show even when no Activity is in front.
     */
    protected void showAlert( String message ) {
        Toast.makeText(Application.instance(), message, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(int msgResource) {
        // The resource is resolved to text and flattened with toString, so any styling spans in
        // the string resource are dropped.
        final CharSequence msg = Application.instance().getResources().getText(msgResource);
        showAlert(msg.toString());
    }

    @JNI
    public void showCallThroughAlert() {
        showAlert(R.string.call_through);
    }

    @JNI
    public void showWebCallbackAlert() {
        showAlert(R.string.web_callback);
    }
    
    @JNI
    public void showLocationFetchingAlert() {
        showAlert(R.string.alert_location_fetching);
    }

    @JNI
    public void updateLocationFetchingAlertForNoLocationFound() {
        showAlert(R.string.alert_location_fetching_failed);
    }

    @JNI
    public void dismissLocationFetchingAlert() {
        //noop
    }

    @JNI
    public boolean isInTogetherConference() {
        return false;
    }

    @JNI
    public void clearWebCache() {
        //noop
    }

    @JNI
    public void showNoNetworkAlert() {
        showAlert(R.string.alert_no_network);
    }

    @JNI
    public void showMicrophoneAlert() {
        showAlert(R.string.microphone);
    }

    @JNI
    public void showWiFiAlert(Event notification) {
        showAlert(R.string.wifi);
    }

    @JNI
    public void showRegistrationAlert() {
        showAlert(R.string.alert_registration);
    }

    @JNI
    public void setNetworkMeterAlertVisible(boolean visible) {
        // Only the visible case does anything; a false value shows nothing, since a toast already
        // shown is not cancelled here.
        if (visible) {
            showAlert(R.string.evaluating_network_call_quality);
        }
    }
    @JNI
    public void showCustomAlert(String message) {
        showAlert(message);
    }

    @JNI
    public void handleCoupon(String couponCode, String callbackUrl) {
        //noop
    }

    @JNI
    public boolean isDialActionPresented()
    {
        return false;
    }

    @JNI
    public void alertForcedDialing(
            String destinationSipUri,
            CallEvent callEvent,
            DialActionSet dialActions)
    {
        Context ctx = AndroidUtil.getContext();
        // Without an Activity context no dialog is shown and no call is placed by this method.
        if (!(ctx instanceof Activity))
            return;

        // The destination SIP URI is used as the account key here and again in the positive button
        // and on timeout.
        Xml forcedAccount = Instance.Registration.getAccount(destinationSipUri).getXml();
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        Xml defaultAccount = Instance.Registration.getDefaultAccount().getXml();
        String forcedAccountName = forcedAccount.getChildValue("title");
        String defaultAccountName = defaultAccount.getChildValue("title");

        // Countdown length in ms; the initial message shows 3000 / 1000 = 3 seconds.
        long millisOver = 3000;
        final AlertDialog alertDialog = new AlertDialog.Builder(ctx)
            .setTitle(R.string.dial_out_override)
            .setMessage(ctx.getString(R.string.dial_out_override_msg, forcedAccountName, String.valueOf(millisOver / 1000)))
            .setPositiveButton(forcedAccountName, (dialog, which) -> {
                initiateCallViaCallHandler(callEvent, destinationSipUri, dialActions);
                dialog.dismiss();
            })
            .setNegativeButton(defaultAccountName, (dialog, which) -> {
                initiateCallViaCallHandler(callEvent, defaultAccountId, dialActions);
                dialog.dismiss();
            }).create();

        // Ticks every 1000 ms and rewrites the message with the remaining seconds; integer
        // division truncates, so 2400 ms left shows 2.
        CountDownTimer timer = new CountDownTimer(millisOver, 1000)
        {

            public void onTick(long millisUntilFinished)
            {
                alertDialog.setMessage(ctx.getString(R.string.dial_out_override_msg, forcedAccountName, String.valueOf(millisUntilFinished / 1000)));
            }

            public void onFinish()
            {
                // On timeout the forced account wins, then cancel closes the dialog, which also
                // fires the dismiss listener.
                initiateCallViaCallHandler(callEvent, destinationSipUri, dialActions);
                alertDialog.cancel();
            }
        }.start();
        // Either button dismisses the dialog, which stops the timer so onFinish cannot place a
        // second call.
        alertDialog.setOnDismissListener(dialog -> timer.cancel());
        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    private void initiateCallViaCallHandler(CallEvent callEvent, String accountId, DialActionSet dialActions)
    {
        // The account's type id selects which dial action from the set is passed to the call
        // handler.
        AccountXml account = Instance.Registration.getAccount(accountId);
        GuiContext.instance().getCallHandler().call(callEvent, accountId, dialActions.dialActionForAccountType(account.getTypeId()));
    }

    @JNI
    public boolean canPlaceGsmCalls() {
        TelephonyManager tm = (TelephonyManager) Application.instance().getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        // Only CDMA or GSM radios count; a phone type of NONE or SIP yields false.
        return phoneType == TelephonyManager.PHONE_TYPE_CDMA
                || phoneType == TelephonyManager.PHONE_TYPE_GSM;
    }
    
    @JNI
    public final boolean dialGsm(String number, String ignoredAccountId) {
        // The account id is not used; dialing goes through the overridable doDialGsm.
        return doDialGsm(number);
    }

    protected boolean doDialGsm(String number) {
        // Without phone permission this requests it and returns false right away, so false means
        // "not dialed yet", not "failed".
        if (!AndroidUtil.checkPermission(Permissions.PHONE)) {
            final Permission permission = Permissions.PHONE;
            permission.request((permission1, status) -> {
                // On grant the dial is retried recursively, which now passes the permission check.
                if (permission.isGranted())
                    doDialGsm(number);
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
                    builder.setTitle(R.string.gsm_permission_denied_title)
                           .setMessage(R.string.gsm_permission_denied_message)
                           .setCancelable(false)
                           .setPositiveButton(R.string.dismiss, null);

                    // The Settings shortcut is offered only when the user can no longer be
                    // prompted.
                    if (status == Permission.Status.DeniedPermanently) {
                        builder.setNeutralButton(R.string.settings, Util::showAppSettings);
                    }

                    AlertDialog dialog = builder.create();
                    ViewUtil.setDialogShowListener(dialog);
                    dialog.show();
                }
            });

            return false;
        } else {
            GsmCallUtil.dialGsm(number);
        }

        return true;
    }

    @JNI
    public abstract boolean composeMessage(MessageEvent messageEvent);
    @JNI
    public abstract void composeMessageTo(CallEvent callEvent);
    @JNI
    public abstract void messageSendingComplete(String error, boolean success);

    @JNI
    public boolean copyNumber(String number) {
        ClipboardManager cm = (ClipboardManager)AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain-text clip with a null label; the method reports true unconditionally.
        ClipData clip = ClipData.newPlainText(null, number);
        cm.setPrimaryClip(clip);
        return true;
    }
    @JNI
    public boolean openUrl(String url) {
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
        AndroidUtil.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @JNI
    public abstract CallEvent getControlledCall();
    
    @JNI
    public void initiateCall(CallEvent notification, Call.DesiredMedia desiredMedia) {
        //nop
    }

    @JNI
    public void presentDialActionSheet(CallActionSheetConfig config) {
        Application app = Application.instance();
        // The config is stored on the Application, not put in the intent, so it must be set before
        // the dialog activity starts.
        app.setCurrentActionSheetConfig(config);
        Intent intent = new Intent(app, getCallActionSheetConfigDialogActivity());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @JNI
    public void showCallWithId(CallEvent callEvent) {
        Application app = Application.instance();
        // The intent carries no extras, so the call activity must find the call by other means.
        Intent intent = new Intent(app, getCallActivity());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    @JNI
    public void showDropAccountConfirmationAlert() {
        AlertDialog.Builder ab = new AlertDialog.Builder(AndroidUtil.getContext());
        ab.setMessage(R.string.are_you_sure_you_want_to_delete_all_accounts);
        ab.setPositiveButton(R.string.proceed, (dialog, which) -> {
            // Proceed deletes every account; the negative button only closes the dialog.
            AccountUtil.deleteAllAccounts();
            dialog.dismiss();
        });
        ab.setNegativeButton(R.string.dismiss, (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = ab.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @JNI
    public void showPermissionMissingAlert(String[] permissionNames, PermissionCallback callback)
    {
        // While the action-sheet activity is current, showing is deferred by 250 ms and retried,
        // repeating until another context is current.
        if (AndroidUtil.getContext() instanceof CallActionSheetConfigDialogActivity) {
            AndroidUtil.handler.postDelayed(() -> showPermissionMissingAlert(permissionNames,
                                                                             callback),
                                            250);
            return;
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(AndroidUtil.getContext());
        final String message;
        // A lone microphone permission gets its own text; otherwise the plural string is chosen
        // and formatted by count, e.g. two names give quantity 2 and "2".
        if (permissionNames.length == 1 && Objects.equals(permissionNames[0], Manifest.permission.RECORD_AUDIO))
            message = AndroidUtil.getResources().getString(R.string.place_call_missing_permission_mic);
        else
            message = AndroidUtil.getResources().getQuantityString(R.plurals.place_call_missing_permissions, permissionNames.length, permissionNames.length);
        ab.setMessage(message);
        DialogInterface.OnClickListener onPositiveClick = (dialog, which) -> {
            final Permission permission = Permission.fromStrings(permissionNames);
            // If the system can still prompt, the permission is requested and the callback gets
            // the status read after the reply.
            if (permission.checkCurrentStatus().isDeniedForNow())
            {
                // The flag makes the callback report at most once even if the request callback
                // fires repeatedly.
                AtomicBoolean replied = new AtomicBoolean(false);
                permission.request((permission1, status) -> {
                    if (!replied.get())
                        callback.onResult(permission.checkCurrentStatus());
                    replied.set(true);
                });
            }
            else
            {
                // When prompting is no longer possible, the caller is told DeniedPermanently
                // before PermissionActivity opens for manual granting.
                callback.onResult(Permission.Status.DeniedPermanently);
                Context context = AndroidUtil.getContext();
                Intent intent = new Intent(context, PermissionActivity.class);
                AndroidUtil.getContext().startActivity(intent);
            }
        };
        ab.setPositiveButton(R.string.grant, onPositiveClick);
        ab.setNegativeButton(R.string.dismiss, (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = ab.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Activity class that presentDialActionSheet launches and showPermissionMissingAlert waits on.
     */
    protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

    @JNI
    public void alertWebCallbackComplete(String phoneNumber, boolean success, String errorMessage) {
        // Success shows the fixed completion text; failure shows the caller's error message as
        // given.
        showAlert(success ? AndroidUtil.getResources().getString(R.string.alert_web_callback_complete) : errorMessage);
    }

    @JNI
    public void alertCallThroughComplete(String phoneNumber, boolean success, String errorMessage, String title) {
        // Shows the same completion text whatever success or errorMessage hold.
        showAlert(R.string.alert_call_through_complete);
    }

    /**
     * Activity class opened by showCallWithId.
     */
    protected abstract Class<? extends Activity> getCallActivity();
}
