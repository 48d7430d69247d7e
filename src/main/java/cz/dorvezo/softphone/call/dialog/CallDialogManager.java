/*
 * Builds, configures and shows each in-call dialog through one FragmentManager, tagging each with
 * its class's simple name. Each show method stores the dialog it shows in mCurrentDialog. Listener
 * interfaces declared here are handed to the dialogs before show, so button or item actions reach
 * the caller. mCurrentDialog is only ever overwritten, so isDtmfConfirmationDialogShowing checks
 * both the dialog's type and its lifecycle state instead of relying on the reference alone.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Set;

public class CallDialogManager {

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    /**
     * The dialog shown most recently by this manager; it stays set after that dialog is dismissed,
     * because nothing here resets it.
     */
    private BaseDialogFragment mCurrentDialog;

    public CallDialogManager(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    public void showAudioRouteSelectionDialog() {
        AudioRouteSelectionDialog dialog = new AudioRouteSelectionDialog();
        dialog.show(mFragmentManager, AudioRouteSelectionDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public void showPbxDialog(String activeCallId, boolean targetIsPbx, PbxDialogListener listener) {
        // TextUtils.isEmpty treats both null and "" as anonymous, which picks the unknown title
        // variant. For example, targetIsPbx true with "" gives R.string.unknown_pbx, and false
        // with a call id gives R.string.party_name.
        boolean anonymous = TextUtils.isEmpty(activeCallId);
        String title;
        if (targetIsPbx) {
            title = mContext.getString(anonymous ? R.string.unknown_pbx : R.string.pbx_name);
        } else {
            title = mContext.getString(anonymous ? R.string.unknown_party : R.string.party_name);
        }
        PbxDialog dialog = new PbxDialog();
        // The listener is attached before show so that it is already in place when the dialog's
        // buttons can be pressed.
        dialog.setPbxDialogListener(listener);
        dialog.setId(activeCallId)
                .setTitle(title)
                .setPositiveButton(R.string.confirm)
                .setNegativeButton(android.R.string.cancel);
        dialog.show(mFragmentManager, PbxDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public void showMicPermissionDialog(MicPermissionDialogListener listener) {
        MicPermissionDialog dialog = new MicPermissionDialog();
        dialog.setMicPermissionDialogListener(listener);
        dialog.setTitle(mContext.getString(R.string.gsm_permission_denied_title))
                .setMessage(R.string.microphone_denied_permanently)
                .setPositiveButton(R.string.settings)
                .setNegativeButton(android.R.string.cancel);
        dialog.show(mFragmentManager, MicPermissionDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public void showDtmfConfirmationDialog(String message, DtmfConfirmationDialogListener listener) {
        DtmfConfirmationDialog dialog = new DtmfConfirmationDialog();
        dialog.setDtmfConfirmationDialogListener(listener);
        // The message argument is substituted into the waiting_dtmf_confirmation_msg format string
        // to build the title.
        dialog.setTitle(mContext.getString(R.string.waiting_dtmf_confirmation_msg, message))
                .setPositiveButton(R.string.lbl_dial)
                .setNegativeButton(R.string.dismiss);
        dialog.show(mFragmentManager, DtmfConfirmationDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public boolean isDtmfConfirmationDialogShowing() {
        // Returns false when the last dialog shown was of another type, or when the confirmation
        // dialog is dismissed, paused or not yet resumed; only the RESUMED state counts as
        // showing.
        return mCurrentDialog != null && mCurrentDialog instanceof DtmfConfirmationDialog
                && mCurrentDialog.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    public void showCallTransferDialog() {
        CallAlertDialog dialog = new CallAlertDialog();
        dialog.setTitle(mContext.getString(R.string.no_suitable_calls))
                .setMessage(R.string.att_transfer_group_call)
                .setPositiveButton(android.R.string.ok);
        dialog.show(mFragmentManager, CallAlertDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public void showCallInfoDialog() {
        CallInfoDialog dialog = new CallInfoDialog();
        dialog.show(mFragmentManager, CallInfoDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public void showCallListDialog(CallEvent controlledCall, PickType nextPick, CallListItemClickListener listener) {
        CallListDialog dialog = new CallListDialog();
        // Hands over the call being controlled, the pick mode and the click listener before the
        // dialog is shown.
        dialog.init(controlledCall, nextPick, listener);
        dialog.show(mFragmentManager, CallListDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    public void showCameraSelectionDialog(Set<CameraInfo.Position> availablePositions, CameraDialogListener listener) {
        CameraSelectionDialog dialog = new CameraSelectionDialog();
        // The set of positions and the listener are passed in before show, in the same way as for
        // the call list dialog.
        dialog.init(availablePositions, listener);
        dialog.show(mFragmentManager, CameraSelectionDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    /**
     * CallListItemClickListener receives a PickType along with the picked call, so one listener
     * can tell which action a pick belongs to.
     */
    public enum PickType {
        None,
        Conference,
        AttendedTransfer,
        Switch,
        AnotherCall,
        AnotherCallConference
    }

    public interface DtmfConfirmationDialogListener {
        void executeDtmf(boolean onlyLastDigit);
    }

    public interface PbxDialogListener {
        void onSaSVerified(String callId, boolean isPbx);
    }

    public interface MicPermissionDialogListener {
        void showSystemSettings();
    }

    public interface CallListItemClickListener {
        void onCallListItemClick(PickType pickType, CallEvent call, String displayName);
    }

    public interface CameraDialogListener {
        void onCameraSwitchClicked(CameraInfo.Position position);
    }

}
