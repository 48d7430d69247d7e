package cz.dorvezo.softphone.call.mvxview;

/**
 * Parts of the call screens shared by all of them: answering, hanging up, mute and camera.
 */
public interface BaseCallViewMvx {

    interface Listener {
        void onRejectClicked();

        void onAnswerClicked();

        void onAnswerVideoClicked();

        void onHangupClicked();

        void onMuteClicked();

        void onCameraClicked();
    }

    void prepareLayoutForSnackBar();
}
