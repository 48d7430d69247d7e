/*
 * Bottom bar of a full-screen call screen that inflates two button groups: one for an established
 * call (hang up, mute, switch camera) and one for an incoming call (reject, answer, answer with
 * video). The constructor finds every button, styles each with an icon, a background color and
 * sometimes a lower alpha, then wires each button to a private View.OnClickListener. Those
 * listeners pass clicks on to one registered OnClickListener. The owning screen sets that listener
 * and calls updateCallControls to choose which group is shown.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class FullScreenBottomControls extends RelativeLayout
{
    private final FloatActionButton mHangupButton;
    private final FloatActionButton mMuteButton;
    private final FloatActionButton mCameraButton;
    private final FloatActionButton mRejectButton;
    private final FloatActionButton mAnswerButton;
    private final FloatActionButton mAnswerVideoButton;
    private final View mEstablishedCallControlsView;
    private final View mIncomingCallControlsView;
    /**
     * The one receiver for all six button callbacks; it is null until setOnClickListener, and
     * while it is null every click is dropped.
     */
    private OnClickListener mOnClickListener;
    /**
     * While true, setCameraDrawable leaves the camera icon unchanged.
     */
    private boolean mCameraButtonDisabled;

    public FullScreenBottomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.full_screen_controls, this);

        mHangupButton = findViewById(R.id.hangup_btn);
        mMuteButton = findViewById(R.id.mute_btn);
        mCameraButton = findViewById(R.id.camera_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mEstablishedCallControlsView = findViewById(R.id.established_call_controls);
        mIncomingCallControlsView = findViewById(R.id.incoming_call_controls);

        final Drawable endCallDrawable = AndroidUtil.getDrawable(R.drawable.ic_call_end_48dp);
        final int endCallColor = AndroidUtil.getColor(R.color.end_call_btn_bg_color);
        DrawableUtil.decorateButton(mHangupButton, endCallDrawable, endCallColor, true);

        DrawableUtil.decorateButton(mMuteButton,
                AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp),
                AndroidUtil.getColor(R.color.call_control_item_bg),
                false);
        // Alpha uses a 0–255 scale: 0.6f * 0xff is 153.0, cast down to 153, so the mute button is
        // drawn about 60% opaque; the camera button below gets the same value.
        DrawableUtil.setButtonAlpha(mMuteButton, (int) (0.6f * 0xff));

        DrawableUtil.decorateButton(mCameraButton,
                AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp),
                AndroidUtil.getColor(R.color.call_control_item_bg),
                false);
        DrawableUtil.setButtonAlpha(mCameraButton, (int) (0.6f * 0xff));

        final int answerColor = AndroidUtil.getColor(R.color.answer_call_bg_color);

        DrawableUtil.decorateButton(mRejectButton,
                AndroidUtil.getDrawable(R.drawable.ic_call_end_36dp), endCallColor, true);

        DrawableUtil.decorateButton(mAnswerButton,
                AndroidUtil.getDrawable(R.drawable.ic_videocam_off_36dp), answerColor, true);

        DrawableUtil.decorateButton(mAnswerVideoButton,
                AndroidUtil.getDrawable(R.drawable.ic_videocam_36dp), answerColor, true);

        // The listener fields are instance initializers, which Java runs after super() and before
        // this constructor body, so they are already non-null here.
        mHangupButton.setOnClickListener(mHangupClickListener);
        mMuteButton.setOnClickListener(mMuteClickListener);
        mCameraButton.setOnClickListener(mCameraClickListener);

        mRejectButton.setOnClickListener(mRejectClickListener);
        mAnswerButton.setOnClickListener(mAnswerCallClickListener);
        mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);

        // The switch-camera button is shown only when there is more than one camera: with 0 or 1
        // camera it is GONE, with 2 it is VISIBLE.
        final int numberOfCameras = Camera.getNumberOfCameras();
        setCameraVisible(numberOfCameras > 1);
    }

    /**
     * Exactly one group is shown: true shows the established-call buttons and hides the
     * incoming-call buttons, false does the reverse; GONE means the hidden group takes no layout
     * space.
     */
    public void updateCallControls(boolean inCall) {
        mEstablishedCallControlsView.setVisibility(inCall ? VISIBLE : GONE);
        mIncomingCallControlsView.setVisibility(inCall ? GONE : VISIBLE);
    }

    public void setCameraVisible(boolean visible) {
        mCameraButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMuteVisible(boolean visible) {
        mMuteButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The icon is replaced only while mCameraButtonDisabled is false; otherwise the call does
     * nothing and the current icon stays.
     */
    public void setCameraDrawable(Drawable drawable) {
        if (!mCameraButtonDisabled) {
            mCameraButton.setIconDrawable(drawable);
        }
    }
    
    public void setMuteDrawable(Drawable drawable) {
        mMuteButton.setIconDrawable(drawable);
    }

    public interface OnClickListener {
        void onRejectClicked();
        void onAnswerClicked();
        void onAnswerVideoClicked();
        void onHangupClicked();
        void onMuteClicked();
        void onCameraClicked();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Each adapter reads mOnClickListener when the click happens, so a listener set or replaced
     * after construction takes effect on the next click.
     */
    View.OnClickListener mRejectClickListener = (View v) -> {
        if (mOnClickListener != null) {
            mOnClickListener.onRejectClicked();
        }

    };
    View.OnClickListener mAnswerCallClickListener = (View v) -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAnswerClicked();
        }

    };
    View.OnClickListener mAnswerVideoCallClickListener = (View v) -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAnswerVideoClicked();
        }

    };
    View.OnClickListener mHangupClickListener = (View v) -> {
        if (mOnClickListener != null) {
            mOnClickListener.onHangupClicked();
        }
    };
    View.OnClickListener mMuteClickListener = (View v) -> {
        if (mOnClickListener != null) {
            mOnClickListener.onMuteClicked();
        }
    };
    View.OnClickListener mCameraClickListener = (View v) -> {
        if (mOnClickListener != null) {
            mOnClickListener.onCameraClicked();
        }

    };
}
