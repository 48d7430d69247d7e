package cz.dorvezo.softphone.call.dialog;

/**
 * Tells that the microphone permission was denied for good and offers the system settings of the app.
 */
public class MicPermissionDialog extends CallAlertDialog {
    private CallDialogManager.MicPermissionDialogListener mListener;

    public void setMicPermissionDialogListener(CallDialogManager.MicPermissionDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPositiveClicked() {
        if (mListener != null) {
            mListener.showSystemSettings();
        }
    }
}
