/*
 * Decides, for each call the system hands to onPlaceCall, whether to pass it on untouched, ask
 * through a dialog, or cancel it and dial the number through the app's own call handler. On the
 * dialog path the two sides talk through Message codes: the dialog may query the state, then sends
 * one decision, which is acted on once and answered with a state message and a finish message.
 * updatePreferences switches the component itself on or off so that it follows the setting.
 */
package cz.dorvezo.softphone.call;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.call.dialog.CallRedirectionDialog;
import cz.dorvezo.softphone.call.dialog.CallRedirectionDialogInterface;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Util;

/**
 * Catches the calls dialled in the native dialer (Android 10+, with the call redirection role) and places them
 * through this app instead, when {@code catchNewNativeOutgoingCall} is "enabled". With
 * {@code catchNewNativeOutgoingCallAction} "ask" the user picks the dialer in {@link CallRedirectionDialog},
 * with "native" the call is left alone, any other value redirects it without asking.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class CallRedirectionServiceImp extends CallRedirectionService {
    private static final Log LOG = new Log(CallRedirectionServiceImp.class);

    /**
     * Message codes exchanged with the dialog; KEY_MESSAGE names the single boolean carried in
     * each message's Bundle in both directions.
     */
    private static final int MSG_TOGGLE_REDIRECTION = -1;
    private static final int MSG_REDIRECTION_STATE = -2;
    private static final int MSG_FINISH = -3;
    private static final int MSG_REQUEST_STATE = -4;
    private static final String KEY_MESSAGE = "message";

    /**
     * Enables the component only for the exact value "enabled"; any other value, or null, disables
     * it, so this needs calling after the preference changes.
     */
    public static void updatePreferences() {
        Util.enableComponent(CallRedirectionServiceImp.class.getName(),
                "enabled".equals(GuiContext.instance().catchNewNativeOutgoingCall.get()));
    }

    @Override
    public void onPlaceCall(@NonNull Uri handle, @NonNull PhoneAccountHandle initialPhoneAccount,
                            boolean allowInteractiveResponse) {
        // Checked again per call, since the setting can differ from the component state; when it
        // is not "enabled" the call goes ahead as dialled.
        if (!"enabled".equals(GuiContext.instance().catchNewNativeOutgoingCall.get())) {
            placeCallUnmodified();
            return;
        }
        final String action = SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.get();
        if ("native".equals(action)) {
            placeCallUnmodified();
        } else if ("ask".equals(action) && allowInteractiveResponse) {
            CallRedirectionDialog.showDialog(this, initialPhoneAccount, new DialogInterface(handle));
        } else {
            redirect(handle);
        }
    }

    /**
     * Cancels the system's call first, so it is not placed twice, then dials the scheme-specific
     * part of the URI: for tel:123 that is 123. The call handler gets the two extra arguments as
     * null.
     */
    private void redirect(Uri handle) {
        cancelCall();
        final String number = handle.getSchemeSpecificPart();
        LOG.debug("Redirecting the native call to %s", number);
        final CallEvent call = new CallEvent();
        call.addRemoteUser(new RemoteUser(number));
        GuiContext.instance().getCallHandler().call(call, null, null);
    }

    private class DialogInterface implements CallRedirectionDialogInterface {
        private final Uri mHandle;
        /**
         * mRedirecting is the choice reported back; mDecided makes the first toggle message the
         * only one acted on, so the call gets a single outcome.
         */
        private boolean mRedirecting;
        private boolean mDecided;

        DialogInterface(Uri handle) {
            mHandle = handle;
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Reports the current choice, which is false until a decision arrives.
                case MSG_REQUEST_STATE:
                    reply(msg, MSG_REDIRECTION_STATE, mRedirecting);
                    break;
                case MSG_TOGGLE_REDIRECTION:
                    // A repeated toggle is ignored but still counts as handled, since the method
                    // returns true.
                    if (mDecided) {
                        break;
                    }
                    mDecided = true;
                    // A missing flag reads as false, which places the call unmodified.
                    mRedirecting = msg.getData().getBoolean(KEY_MESSAGE, false);
                    // The dialog hears that a decision is taken before the call is acted on, and
                    // MSG_FINISH carrying the choice follows afterwards.
                    reply(msg, MSG_REDIRECTION_STATE, true);
                    if (mRedirecting) {
                        redirect(mHandle);
                    } else {
                        placeCallUnmodified();
                    }
                    reply(msg, MSG_FINISH, mRedirecting);
                    break;
                default:
                    return false;
            }
            return true;
        }

        private void reply(Message request, int what, boolean value) {
            // Without a replyTo Messenger the reply is dropped; the decision itself still goes
            // ahead.
            if (request.replyTo == null) {
                return;
            }
            Message response = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putBoolean(KEY_MESSAGE, value);
            response.setData(data);
            try {
                request.replyTo.send(response);
            } catch (RemoteException e) {
                LOG.warning("The call redirection dialog is gone: %s", e);
            }
        }
    }
}
