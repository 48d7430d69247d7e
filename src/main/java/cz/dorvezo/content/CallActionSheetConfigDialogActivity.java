/*
 * Shows the dial actions of the current action sheet config as a list dialog titled with its uri.
 * Picking one builds a call event and hands it to the GuiContext call handler. Picking an action,
 * pressing cancel or cancelling the dialog all finish the activity, so it does not stay open once
 * the dialog goes away.
 */
package cz.dorvezo.content;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.util.ViewUtil;

/**
 * Asks how to dial the number of the engine's current action sheet
 * ({@link Application#getCurrentActionSheetConfig()}) and dials it the chosen way.
 */
public class CallActionSheetConfigDialogActivity extends Activity {
    private static final Log LOG = new Log(CallActionSheetConfigDialogActivity.class);

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
        // With nothing to offer, the activity finishes before any dialog is built, so mDialog
        // stays null.
        if (config == null || config.actions.length == 0) {
            LOG.error("No dial actions to choose from");
            finish();
            return;
        }

        // Labels share their index with config.actions, so the clicked position selects the
        // matching action.
        final CharSequence[] items = new CharSequence[config.actions.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getDialActionLabel(config.actions[i]);
        }

        mDialog = new AlertDialog.Builder(this)
                .setTitle(config.uri)
                .setItems(items, (dialog, which) -> {
                    dial(config, config.actions[which]);
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity; mDialog is null
        // when onCreate finished early.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void dial(CallActionSheetConfig config, DialAction action) {
        // The remote user is the config's uri, and the account comes from the config. The action's
        // name is also kept in the call's transients under "dialAction".
        LOG.info("Dialing %s by %s", config.uri, action);
        final CallEvent call = new CallEvent();
        call.addRemoteUser(new RemoteUser(config.uri));
        call.transients.put("dialAction", action.toString());
        GuiContext.instance().getCallHandler().call(call, config.accountId, action);
    }

    private CharSequence getDialActionLabel(DialAction action) {
        // Known action names get translated labels; any other action shows its raw name.
        switch (action.toString()) {
            case "voiceCall":
                return getString(R.string.dial_action_voice_call);
            case "videoCall":
                return getString(R.string.dial_action_video_call);
            case "gsmCall":
                return getString(R.string.dial_action_gsm_call);
            default:
                return action.toString();
        }
    }
}
