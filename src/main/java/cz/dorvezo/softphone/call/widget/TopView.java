/*
 * Stacks the caller picture, a CallInfoView and a CallActionsView vertically, all built in code.
 * The picture has zero height and a weight, while the other two wrap their content. Nearly every
 * public method passes its argument straight on to one of the two child views; getCallInfoView is
 * the only direct way in from outside. adjustViewHeight sets the picture's weight, optionally
 * inside a layout transition, and animateCallActionsView brings the actions into view with or
 * without a fade.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;

/**
 * Upper part of the call screen: the caller's picture, the call info and the call actions.
 * While a call rings in, the picture takes most of the space; once answered or for an outgoing call it shrinks.
 */
public class TopView extends LinearLayout {

    /**
     * PerformTransition animates the change and sets weight 1. OutgoingNoTransition sets weight 1
     * at once, and IncomingNoTransition sets weight 3 at once.
     */
    public enum TransitionType {
        PerformTransition,
        OutgoingNoTransition,
        IncomingNoTransition
    }

    /**
     * Fade-in duration of the call actions, in milliseconds.
     */
    private static final long ACTIONS_ANIMATION_DURATION = 300;

    private final ImageView mUserImageView;
    private final CallInfoView mCallInfoView;
    private final CallActionsView mCallActionsView;

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mUserImageView = new ImageView(context);
        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mCallInfoView = new CallInfoView(context, null);
        mCallActionsView = new CallActionsView(context, null);
        addView(mUserImageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mCallInfoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mCallActionsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public CallInfoView getCallInfoView() {
        return mCallInfoView;
    }

    public void adjustViewHeight(TransitionType transitionType) {
        if (transitionType == TransitionType.PerformTransition) {
            // Has to run before the layout params change, so that the transition records the old
            // bounds and animates the picture to the new ones.
            TransitionManager.beginDelayedTransition(this);
        }
        LayoutParams params = (LayoutParams) mUserImageView.getLayoutParams();
        params.weight = transitionType == TransitionType.IncomingNoTransition ? 3 : 1;
        // Setting the params again requests a new layout; changing the weight on the params object
        // alone would not be picked up.
        mUserImageView.setLayoutParams(params);
    }

    public void updateFullScreenVideoButtonVisibility(boolean isVisible) {
        mCallActionsView.updateFullScreenVideoButtonVisibility(isVisible);
    }

    public void updateCallInfo(CallInfo callInfo) {
        // The background colour comes from each CallInfo, so it can change with every update.
        setBackgroundColor(callInfo.getBackgroundColor());
        mCallInfoView.updateCallInfo(callInfo);
    }

    public void setUserImageDrawable(Drawable drawable) {
        mUserImageView.setImageDrawable(drawable);
    }

    public void changeMuteState(boolean isMuted) {
        mCallActionsView.changeMuteState(isMuted);
    }

    public void updateCallActions(CallFunctions functions) {
        mCallActionsView.updateControls(functions);
    }

    public void setVideoActionDrawable(Drawable drawable) {
        mCallActionsView.setVideoActionDrawable(drawable);
    }

    public void setCallAudioRouteIcon(AudioRoute audioRoute) {
        mCallActionsView.setAudioRouteIcon(audioRoute);
    }

    public void startCallElapsedTime(long startTime) {
        mCallInfoView.startEventElapsedTime(startTime);
    }

    public void stopCallElapsedTime() {
        mCallInfoView.stopEventElapsedTime();
    }

    public void changeHoldState(String holdState) {
        mCallInfoView.changeHoldState(holdState);
    }

    /**
     * Brings the call's own actions (home, mute, speaker, video...) into view for a call that goes on: faded in when
     * {@code animate}, else at once. The actions stay usable either way.
     */
    public void animateCallActionsView(boolean animate) {
        // Cancels any fade still running, so an earlier animation cannot keep changing the alpha
        // set below.
        mCallActionsView.animate().cancel();
        mCallActionsView.setVisibility(View.VISIBLE);
        if (animate) {
            // Starting at alpha 0 makes the fade begin from fully transparent.
            mCallActionsView.setAlpha(0f);
            mCallActionsView.animate().alpha(1f).setDuration(ACTIONS_ANIMATION_DURATION).start();
        } else {
            // Resets alpha to 1 in case an earlier fade was cancelled partway through.
            mCallActionsView.setAlpha(1f);
        }
    }

    public void setCallActionsListener(CallActionsView.CallActionsListener listener) {
        mCallActionsView.setCallActionsListener(listener);
    }

    public void setOnCallInfoClickListener(OnClickListener listener) {
        mCallInfoView.setOnCallInfoClickListener(listener);
    }
}
