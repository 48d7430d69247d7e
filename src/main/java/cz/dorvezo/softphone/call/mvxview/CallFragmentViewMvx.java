/*
 * Declares the contract of the call screen's view. Its Listener extends the shared call listener
 * with the actions the view reports: call control buttons, transfers, security and verification,
 * keypad touches and DTMF. The other methods are the updates pushed into the view, such as call
 * info, controls, audio route, elapsed time, energy bars, statistics and ZRTP or security state.
 * Listeners are typed by the observable view base it extends.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;

public interface CallFragmentViewMvx extends BaseCallViewMvx, ObservableViewMvx<CallFragmentViewMvx.Listener> {

    interface Listener extends BaseCallViewMvx.Listener {
        void onJoinClicked();

        void onAddCallClicked();

        void onAttTransferClicked();

        void onRecordClicked();

        void onHoldClicked();

        void onSplitClicked();

        void onTransferClicked();

        void onCommandsButtonClicked();

        void onActionClicked(Action action);

        void executeDtmfAndClear(boolean clear);

        void onViewClickListener();

        void onCallInfoClicked();

        void onIgnoreClicked();

        void onRetryClicked();

        void onCloseClicked();

        void onSwitchClicked();

        void onForwardClicked();

        void onVerifiedClicked();

        void onToggleEnrollmentClicked();

        void onDismissClicked();

        void onAttendedTransferClicked();

        void onCancelTransferClicked();

        void onZrtpClicked();

        void onFullScreenClicked();

        void onSpeakerClicked();

        void onCrmInfoClicked();

        void onSecureInfoClicked();

        /**
         * Keypad keys report press and release separately from the click, each with its digit as a
         * char.
         */
        void onKeypadKeyTouchDown(char digit);

        void onKeypadKeyTouchUp();

        void onKeypadKeyClicked(char digit);

        void onClearDtmfDigits();
    }

    void adjustViewHeight(boolean outgoingCall, boolean performTransition);

    void updateFullScreenVideoButtonVisibility(boolean isVisible);

    void updateCallInfo(CallInfo callInfo);

    void setUserImageDrawable(Drawable drawable);

    /**
     * Verification state can be both read back from the view and set on it.
     */
    boolean isPartyVerified();

    void setPartyVerified(boolean partyVerified);

    void changeMuteState(boolean isMuted);

    void updateControls(CallFunctions functions);

    void hideKeypad();

    void hideZrtpViews();

    void hideSecurityLockViews();

    void showZrtpGui(CallEvent event, SecurityStatus status);

    void setVideoActionDrawable(Drawable drawable);

    void onRateReceived(String rate);

    void setCallAudioRouteIcon(AudioRoute audioRoute);

    /**
     * Paired with stopCallElapsedTime: the view counts elapsed time from the start time given
     * here.
     */
    void startCallElapsedTime(long startTime);

    void stopCallElapsedTime();

    /**
     * Incoming and outgoing energy come as two separate floats; hideAudioEnergyBars removes the
     * bars.
     */
    void updateAudioEnergyBars(float incomingEnergy, float outgoingEnergy);

    void hideAudioEnergyBars();

    void animateCallActionsView(boolean show);

    void registerKeypadTouchListener(boolean keypadTouchDisabled);

    void animateCallControlsView();

    boolean onBackClicked();

    void changeHoldState(String holdState);

    void startRecordButtonAnimation();

    void stopRecordButtonAnimation();

    void updateStats(Call.Statistics statistics);

    void showDtmfButtons();

    void setDtmfViewText(String dtmfDigits);

    boolean isInKeypad();

    void setCallControlsViewVisibility(int visibility);

    void onSasVerified(String sas, boolean verified);

    void handleSecurity(SecurityStatus securityStatus, boolean sasVerified);

    void showSecureInfo(String statusString, boolean sasProvided, boolean sasVerified);
}
