package cz.dorvezo.softphone.call.dialog;

/**
 * Asks whether the DTMF digits waiting in the dialled number should be sent now; dismissing drops them.
 */
public class DtmfConfirmationDialog extends CallAlertDialog {
    private CallDialogManager.DtmfConfirmationDialogListener mListener;

    public void setDtmfConfirmationDialogListener(CallDialogManager.DtmfConfirmationDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPositiveClicked() {
        if (mListener != null) {
            mListener.executeDtmf(false);
        }
    }

    @Override
    protected void onNegativeClicked() {
        if (mListener != null) {
            mListener.executeDtmf(true);
        }
    }
}
