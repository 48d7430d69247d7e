package cz.dorvezo.softphone.call.dialog;

import android.os.Handler;

/**
 * The side of {@link CallRedirectionDialog} that decides the redirection. Messages it receives (what):
 * -1 the user chose a dialer (data boolean "message": redirect to this app), -4 the dialog asks for the state.
 * Replies to {@code msg.replyTo}: -2 redirection in progress (data boolean "message"), -3 close the dialog.
 */
public interface CallRedirectionDialogInterface extends Handler.Callback {
}
