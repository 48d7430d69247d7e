/*
 * Supplies the softphone's screens and services to the shared call handling. Composing a message
 * opens the conversation screen, a failed send shows a toast, and a successful web callback may
 * open its own screen. The controlled call and the activity classes come from the softphone's
 * components. Activities are started from the application context, so each intent carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package cz.dorvezo.softphone.content;

import android.app.Activity;
import android.content.Intent;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.WebCallbackActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.util.ToastUtil;

/**
 * The softphone's answers to the engine's call handling: its call screen, the chat of a stream, the controlled call,
 * the wait for a web callback.
 */
public class SoftphoneCallHandlerAppInterface extends CallHandlerAppInterface {

    @Override
    public boolean composeMessage(MessageEvent messageEvent) {
        final Application app = Application.instance();
        // The event's stream key selects the conversation to open, and true is returned once the
        // screen has been started.
        app.startActivity(new Intent(app, MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, messageEvent.getStreamKey())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @Override
    public void composeMessageTo(CallEvent callEvent) {
        // A new event holding only the call's account and remote user goes through composeMessage,
        // so messaging a call's party opens the same screen as composing from a stream.
        final MessageEvent message = new MessageEvent();
        message.setAccount(callEvent.getAccountId());
        message.addRemoteUser(callEvent.getRemoteUser());
        composeMessage(message);
    }

    @Override
    public void messageSendingComplete(String error, boolean success) {
        if (!success) {
            // Only failures are shown, with the error text given by the caller; a successful send
            // stays silent.
            ToastUtil.longToast(error);
        }
    }

    /** A callback that the web service will place is answered by itself when the settings allow it. */
    @Override
    public void alertWebCallbackComplete(String phoneNumber, boolean success, String errorMessage) {
        // The base handling runs first in every case; the screen opens only when the callback
        // succeeded and WebCallbackActivity.shouldStart allows it.
        super.alertWebCallbackComplete(phoneNumber, success, errorMessage);
        if (success && WebCallbackActivity.shouldStart()) {
            final Application app = Application.instance();
            app.startActivity(new Intent(app, WebCallbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public CallEvent getControlledCall() {
        // Whatever call the GuiCallHandler service currently controls is reported as the
        // controlled call.
        return Application.getService(GuiCallHandler.class).getControlledCall();
    }

    @Override
    protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
        // The shared dialog class is used as is, with no softphone subclass.
        return CallActionSheetConfigDialogActivity.class;
    }

    @Override
    protected Class<? extends Activity> getCallActivity() {
        return CallActivity.class;
    }
}
