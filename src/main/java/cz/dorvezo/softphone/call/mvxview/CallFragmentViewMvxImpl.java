/*
 * Builds the call screen from one inflated layout and links its top area, paged call controls,
 * keypad, DTMF display and bottom sheet to this object. This object is the click listener for
 * those widgets and forwards every event to each registered Listener. Calls coming from the other
 * direction (update, show, hide, animate) are passed to the matching child widget. When the
 * controlled call's account has full call control and more than one action button is stored, a
 * layout listener waits for layout to settle. It then shows the DTMF commands button and shrinks
 * the controls if that button overlaps the end-call button.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.BottomSheetControlsView;
import cz.dorvezo.softphone.call.widget.CallActionsView;
import cz.dorvezo.softphone.call.widget.CallControlsView;
import cz.dorvezo.softphone.call.widget.CallInfoView;
import cz.dorvezo.softphone.call.widget.DtmfView;
import cz.dorvezo.softphone.call.widget.KeypadView;
import cz.dorvezo.softphone.call.widget.TopView;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Units;

/**
 * Main view of the call screen.
 */
public class CallFragmentViewMvxImpl extends BaseCallViewMvxImpl<CallFragmentViewMvx.Listener> implements CallFragmentViewMvx,
        CallControlsView.CallControlListener,
        BottomSheetControlsView.OnClickListener,
        CallActionsView.CallActionsListener,
        CallInfoView.OnSecureInfoClickListener {

    /**
     * Debounces layout passes: each pass cancels the pending mRunnable and posts it again 80 ms
     * later, so mRunnable runs only after 80 ms with no new layout pass.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            AndroidUtil.handler.removeCallbacks(mRunnable);
            AndroidUtil.handler.postDelayed(mRunnable, 80);
        }
    };

    /**
     * Paged controls area; mRunnable measures it and may shrink it to clear the end-call button.
     */
    private CallControlsView mCallControlsView;
    private final KeypadView mKeypadView;
    private final DtmfView mDtmfView;
    private final BottomSheetControlsView mBottomSheetControlsView;
    private final TopView mTopView;

    /**
     * The three rectangles are allocated once in the constructor and filled in place by mRunnable
     * on each run.
     */
    private Rect mEndCallViewRect;
    private Rect mDtmfViewRect;
    private Rect mControlsParentViewRect;
    /**
     * Five dp subtracted from the room above the overlap, so the shrunken controls stop a little
     * short of the end-call button.
     */
    private int mExtraMargin;

    /**
     * Runs on the main handler once layout has settled; it compares the end-call button against
     * the DTMF commands button and, on overlap, scales the controls down.
     */
    Runnable mRunnable = () -> {
        // Removing the listener first means layout passes caused by the visibility change below do
        // not post this runnable again.
        mCallControlsView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // Runs after layout has finished, so the DTMF commands button can be shown and measured
        mCallControlsView.setDtmfCommandButtonVisibility(View.VISIBLE);

        calculateEndCallButtonLocation(mEndCallViewRect);
        mCallControlsView.calculateDtmfCommandButtonLocation(mDtmfViewRect);

        // Rect.intersect replaces mEndCallViewRect with the overlap region when it returns true,
        // so its top below is the top of the overlap, not of the whole button.
        if (mEndCallViewRect.intersect(mDtmfViewRect)) {

            mCallControlsView.getGlobalVisibleRect(mControlsParentViewRect);
            int height = mControlsParentViewRect.bottom - mControlsParentViewRect.top;
            // Example: controls span 400 to 1400 (height 1000), the overlap starts at 1200 and
            // mExtraMargin is 15 px, so margin is 785 and fraction is 0.785.
            int margin = (mEndCallViewRect.top - mControlsParentViewRect.top) - mExtraMargin;
            final float fraction = (float) margin / height;
            mCallControlsView.adjustViewsDimensions(fraction);
        }

    };

    public CallFragmentViewMvxImpl(LayoutInflater inflater, ViewGroup container, boolean keypadTouchDisabled) {
        super(inflater, container, R.layout.call_screen_layout);

        mCallControlsView = findViewById(R.id.call_controls);
        mKeypadView = findViewById(R.id.call_keypad_view);
        mDtmfView = findViewById(R.id.dtmf_view);
        mBottomSheetControlsView = findViewById(R.id.bottom_sheet_layout);
        mTopView = findViewById(R.id.top_view);

        mTopView.setOnCallInfoClickListener(v -> onCallInfoClicked());
        mBottomSheetControlsView.setOnClickListener(this);
        mTopView.setCallActionsListener(this);
        mTopView.setOnClickListener((v) -> onViewClickListener());
        mTopView.getCallInfoView().setOnSecureInfoClickListener(this);

        mEndCallViewRect = new Rect();
        mDtmfViewRect = new Rect();
        mControlsParentViewRect = new Rect();

        Resources resources = AndroidUtil.getResources();
        final int statusBarHeight = Utils.getStatusBarHeight(resources);
        final int callerInfoItemHeight = resources.getDimensionPixelSize(R.dimen.call_info_height);
        final int actionItemHeight = resources.getDimensionPixelOffset(R.dimen.call_action_item_height);
        final int actionItemMargin = resources.getDimensionPixelOffset(R.dimen.call_action_margin);
        final int controlItemDim = resources.getDimensionPixelOffset(R.dimen.call_control_item_dim);
        // Action row height plus its margin above and below.
        final int totalActionsHeight = actionItemHeight + actionItemMargin * 2;
        final int totalControlsHeight = controlItemDim * 3;
        final int usedSpace = callerInfoItemHeight + totalActionsHeight + totalControlsHeight + statusBarHeight;
        // Example: height 1920 px with status bar 72, call info 300, actions 120 + 2·16 = 152 and
        // controls 3·200 = 600 gives usedSpace 1124; (1920 − 1124) / 7 truncates to 113. On
        // screens smaller than usedSpace the result is negative.
        final int itemsVerticalMargin = (AndroidUtil.getAndroidMetrics().getMetricsHeightPixels() - usedSpace) / 7;
        mExtraMargin = Units.dp(5.0f);
        mCallControlsView.setMargins(itemsVerticalMargin);
        mCallControlsView.setCallControlListener(this);

        mKeypadView.setOnDismissClickedListener(v -> mKeypadView.setVisibility(View.GONE));

        mKeypadView.setOnDigitsClickListener((view) -> {
            // Each digit key's tag must be a non-empty String; its first character is sent as the
            // key. A non-String or empty tag throws here.
            final String s = (String) view.getTag();
            onKeypadKeyClicked(s.charAt(0));
        });

        // Applies the constructor's choice; the public method can later switch touch handling on
        // or off again.
        registerKeypadTouchListener(keypadTouchDisabled);

        // The cross clears the shown digits here first, then tells each listener to drop its own
        // stored digits.
        mDtmfView.setOnCrossClickedListener(() -> {
            mDtmfView.setText("");
            for (Listener listener : getListeners()) {
                listener.onClearDtmfDigits();
            }
        });

        // The controlled call is dereferenced, so a controlled call must exist when this view is
        // built. The resizing check is only armed for full-control accounts with more than one
        // stored action button.
        if (CallUtil.isFullCallControl(Application.getService(GuiCallHandler.class).getControlledCall().getAccountId())) {
            if (SoftphoneGuiContext.instance().getActionButtonStorage().getItemCount() > 1) {
                mCallControlsView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
            }
        }

    }

    @Override
    public void adjustViewHeight(final boolean outgoingCall, boolean performTransition) {
        // performTransition takes priority; outgoingCall only chooses between the two
        // no-transition types.
        mTopView.adjustViewHeight(performTransition ? TopView.TransitionType.PerformTransition : outgoingCall ?
                TopView.TransitionType.OutgoingNoTransition : TopView.TransitionType.IncomingNoTransition);
    }

    @Override
    public void updateFullScreenVideoButtonVisibility(boolean isVisible) {
        mTopView.updateFullScreenVideoButtonVisibility(isVisible);
    }

    @Override
    public void updateCallInfo(CallInfo callInfo) {
        // The hold state is applied to both controls and top view before the rest of the call info
        // reaches the top view.
        changeHoldState(callInfo.getCallHoldState());
        mTopView.updateCallInfo(callInfo);
    }

    @Override
    public void setUserImageDrawable(Drawable drawable) {
        mTopView.setUserImageDrawable(drawable);
    }

    @Override
    public boolean isPartyVerified() {
        return mBottomSheetControlsView.isPartyVerified();
    }

    @Override
    public void setPartyVerified(boolean partyVerified) {
        mBottomSheetControlsView.setPartyVerified(partyVerified);
    }

    @Override
    public void changeMuteState(boolean isMuted) {
        mTopView.changeMuteState(isMuted);
    }

    @Override
    public void updateControls(CallFunctions functions) {
        mBottomSheetControlsView.updateControls(functions);
        mTopView.updateCallActions(functions);
        mCallControlsView.updateControls(functions);
    }

    @Override
    public void hideKeypad() {
        mKeypadView.setVisibility(View.GONE);
    }

    @Override
    public void hideZrtpViews() {
        mBottomSheetControlsView.hideZrtpViews();
    }

    @Override
    public void hideSecurityLockViews() {
        mTopView.getCallInfoView().hideSecurityLockViews();
    }

    @Override
    public void showZrtpGui(CallEvent event, SecurityStatus status) {
        mBottomSheetControlsView.showZrtpGui(event, status);
    }

    /**
     * Fills rect with the end-call button's location as computed by the bottom sheet; mRunnable
     * compares it against the DTMF button rectangle.
     */
    private void calculateEndCallButtonLocation(Rect rect) {
        mBottomSheetControlsView.calculateEndCallButtonLocation(rect);
    }

    @Override
    public void setVideoActionDrawable(Drawable drawable) {
        mTopView.setVideoActionDrawable(drawable);
    }

    @Override
    public void onRateReceived(String rate) {
        mTopView.getCallInfoView().setRateText(rate);
    }

    @Override
    public void setCallAudioRouteIcon(AudioRoute audioRoute) {
        mTopView.setCallAudioRouteIcon(audioRoute);
    }

    @Override
    public void startCallElapsedTime(long startTime) {
        mTopView.startCallElapsedTime(startTime);
    }

    @Override
    public void stopCallElapsedTime() {
        mTopView.stopCallElapsedTime();
    }

    @Override
    public void updateAudioEnergyBars(float incomingEnergy, float outgoingEnergy) {
        mTopView.getCallInfoView().updateAudioEnergyBars(incomingEnergy, outgoingEnergy);
    }

    @Override
    public void hideAudioEnergyBars() {
        mTopView.getCallInfoView().hideAudioEnergyBars();
    }

    @Override
    public void animateCallActionsView(boolean show) {
        mTopView.animateCallActionsView(show);
    }

    @Override
    public void registerKeypadTouchListener(boolean keypadTouchDisabled) {
        // With touch disabled the touch listener is cleared, so digits arrive only through the
        // click listener set in the constructor.
        if (keypadTouchDisabled) {
            mKeypadView.setOnDigitsTouchListener(null);
            return;
        }


        // Reports press and release of a digit key. Returning false leaves the event unconsumed,
        // so the key's own touch handling still runs after these callbacks.
        mKeypadView.setOnDigitsTouchListener((v1, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    for (Listener listener : getListeners()) {
                        // The pressed character comes from the key's String tag, as in the click
                        // listener.
                        listener.onKeypadKeyTouchDown(((String) v1.getTag()).charAt(0));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // performClick on release runs the digit click listener, which reports
                    // onKeypadKeyClicked before the touch-up callbacks.
                    v1.performClick();
                    for (Listener listener : getListeners()) {
                        listener.onKeypadKeyTouchUp();
                    }
                    break;
                }
                // A cancelled gesture also reports touch-up, so listeners get a release for every
                // press even when no click follows.
                case MotionEvent.ACTION_CANCEL: {
                    for (Listener listener : getListeners()) {
                        listener.onKeypadKeyTouchUp();
                    }
                    break;
                }
            }
            return false;
        });


    }

    /**
     * Notifies each listener of a clicked digit; reached from the keypad click listener.
     */
    private void onKeypadKeyClicked(char dtmfChar) {
        for (Listener listener : getListeners()) {
            listener.onKeypadKeyClicked(dtmfChar);
        }
    }

    @Override
    public void animateCallControlsView() {
        // Fades the controls in from transparent to opaque over 500 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is switched on only when the fade starts, so the controls never
                // appear at full opacity first.
                mCallControlsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCallControlsView.startAnimation(alphaAnimation);
    }

    @Override
    public boolean onBackClicked() {
        // Back is consumed only to close an open keypad; otherwise false lets the caller handle
        // it.
        if (mKeypadView.getVisibility() == View.VISIBLE) {
            mKeypadView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void changeHoldState(String holdState) {
        // The controls only get a flag: any non-empty hold string counts as held, and null or ""
        // as not held. The top view receives the string itself.
        mCallControlsView.changeHoldState(!TextUtils.isEmpty(holdState));
        mTopView.changeHoldState(holdState);
    }

    @Override
    public void startRecordButtonAnimation() {
        mCallControlsView.startRecordButtonAnimation();
    }

    @Override
    public void stopRecordButtonAnimation() {
        mCallControlsView.stopRecordButtonAnimation();
    }

    @Override
    public void updateStats(Call.Statistics statistics) {
        mCallControlsView.updateStats(statistics);
    }

    @Override
    public void showDtmfButtons() {
        // Jumps the paged controls straight to the DTMF commands page.
        mCallControlsView.setCurrentItem(CallControlsView.DTMF_COMMANDS_PAGE, false);
    }

    @Override
    public void setDtmfViewText(String dtmfDigits) {
        mDtmfView.setText(dtmfDigits);
    }

    @Override
    public boolean isInKeypad() {
        return mKeypadView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setCallControlsViewVisibility(int visibility) {
        mCallControlsView.setVisibility(visibility);
    }

    @Override
    public void prepareLayoutForSnackBar() {
        // The bottomLayout view must be a RelativeLayout whose parent is a CoordinatorLayout, or
        // these casts throw.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.bottomLayout)).getLayoutParams();
        params.setBehavior(new CoordinatorLayout.Behavior<RelativeLayout>() {
            @Override
            public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
                // Reacts only to snackbar views appearing in the coordinator.
                return dependency instanceof Snackbar.SnackbarLayout;
            }

            @Override
            public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child,
                                                  View dependency) {
                // Lifts the bottom sheet by the part of the snackbar on screen. Example: height
                // 150 and translation 0 gives −150; while sliding in at translation 100 it gives
                // −50; at 200, min(0, 50) keeps it at 0. The bottom sheet is moved, not child.
                float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
                mBottomSheetControlsView.setTranslationY(translationY);
                return true;
            }

            @Override
            public void onDependentViewRemoved(CoordinatorLayout parent, RelativeLayout child,
                                               View dependency) {
                // Returns the bottom sheet to its resting position once the snackbar is gone.
                mBottomSheetControlsView.setTranslationY(0);
            }
        });
    }

    /**
     * From here on, callbacks from the child widgets are passed on unchanged to each listener, in
     * the order getListeners returns them.
     */
    @Override
    public void onJoinClicked() {
        for (Listener listener : getListeners()) {
            listener.onJoinClicked();
        }
    }

    @Override
    public void onAddCallClicked() {
        for (Listener listener : getListeners()) {
            listener.onAddCallClicked();
        }
    }

    @Override
    public void onAttTransferClicked() {
        for (Listener listener : getListeners()) {
            listener.onAttTransferClicked();
        }
    }

    @Override
    public void onRecordClicked() {
        for (Listener listener : getListeners()) {
            listener.onRecordClicked();
        }
    }

    @Override
    public void onHoldClicked() {
        for (Listener listener : getListeners()) {
            listener.onHoldClicked();
        }
    }

    @Override
    public void onSplitClicked() {
        for (Listener listener : getListeners()) {
            listener.onSplitClicked();
        }
    }

    @Override
    public void onTransferClicked() {
        for (Listener listener : getListeners()) {
            listener.onTransferClicked();
        }
    }

    @Override
    public void onCommandsButtonClicked() {
        for (Listener listener : getListeners()) {
            listener.onCommandsButtonClicked();
        }
    }

    @Override
    public void onActionClicked(Action action) {
        for (Listener listener : getListeners()) {
            listener.onActionClicked(action);
        }
    }

    private void executeDtmfAndClear(boolean withClear) {
        for (Listener listener : getListeners()) {
            listener.executeDtmfAndClear(withClear);
        }
    }

    /**
     * Opening the keypad is handled locally; no listener is notified, unlike the other control
     * callbacks.
     */
    @Override
    public void onKeypadButtonClicked() {
        mKeypadView.setVisibility(View.VISIBLE);
    }

    /**
     * Click on the top view's background, forwarded to listeners.
     */
    private void onViewClickListener() {
        for (Listener listener : getListeners()) {
            listener.onViewClickListener();
        }
    }

    /**
     * Protected, so subclasses can override it; the top view's call info click is routed here.
     */
    protected void onCallInfoClicked() {
        for (Listener listener : getListeners()) {
            listener.onCallInfoClicked();
        }
    }

    @Override
    public void onAnswerClicked() {
        for (Listener listener : getListeners()) {
            listener.onAnswerClicked();
        }
    }

    @Override
    public void onAnswerVideoClicked() {
        for (Listener listener : getListeners()) {
            listener.onAnswerVideoClicked();
        }
    }

    @Override
    public void onIgnoreClicked() {
        for (Listener listener : getListeners()) {
            listener.onIgnoreClicked();
        }
    }

    @Override
    public void onRejectClicked() {
        for (Listener listener : getListeners()) {
            listener.onRejectClicked();
        }
    }

    @Override
    public void onRetryClicked() {
        for (Listener listener : getListeners()) {
            listener.onRetryClicked();
        }
    }

    @Override
    public void onCloseClicked() {
        for (Listener listener : getListeners()) {
            listener.onCloseClicked();
        }
    }

    @Override
    public void onSwitchClicked() {
        for (Listener listener : getListeners()) {
            listener.onSwitchClicked();
        }
    }

    @Override
    public void onForwardClicked() {
        for (Listener listener : getListeners()) {
            listener.onForwardClicked();
        }
    }

    @Override
    public void onVerifiedClicked() {
        for (Listener listener : getListeners()) {
            listener.onVerifiedClicked();
        }
    }

    @Override
    public void onToggleEnrollmentClicked() {
        for (Listener listener : getListeners()) {
            listener.onToggleEnrollmentClicked();
        }
    }

    @Override
    public void onDismissClicked() {
        for (Listener listener : getListeners()) {
            listener.onDismissClicked();
        }
    }

    @Override
    public void onAttendedTransferClicked() {
        for (Listener listener : getListeners()) {
            listener.onAttendedTransferClicked();
        }
    }

    @Override
    public void onCancelTransferClicked() {
        for (Listener listener : getListeners()) {
            listener.onCancelTransferClicked();
        }
    }

    @Override
    public void onZrtpClicked() {
        for (Listener listener : getListeners()) {
            listener.onZrtpClicked();
        }
    }

    @Override
    public void onFullScreenClicked() {
        for (Listener listener : getListeners()) {
            listener.onFullScreenClicked();
        }
    }

    @Override
    public void onSpeakerClicked() {
        for (Listener listener : getListeners()) {
            listener.onSpeakerClicked();
        }
    }

    @Override
    public void onCrmInfoClicked() {
        for (Listener listener : getListeners()) {
            listener.onCrmInfoClicked();
        }
    }

    @Override
    public void onSecureInfoClicked() {
        for (Listener listener : getListeners()) {
            listener.onSecureInfoClicked();
        }
    }

    /**
     * Stores the verified flag and shows the SAS text in the bottom sheet; listeners are not
     * notified.
     */
    @Override
    public void onSasVerified(String sas, boolean verified) {
        mBottomSheetControlsView.setPartyVerified(verified);
        mBottomSheetControlsView.setZrtpInfoText(sas);
    }

    @Override
    public void handleSecurity(SecurityStatus securityStatus, boolean sasVerified) {
        // Security state is shown in the call info view in the top area, while ZRTP details live
        // in the bottom sheet.
        mTopView.getCallInfoView().handleSecurity(securityStatus, sasVerified);
    }

    @Override
    public void showSecureInfo(String statusString, boolean sasProvided, boolean sasVerified) {
        mTopView.getCallInfoView().showSecureInfo(statusString, sasProvided, sasVerified);
    }

}
