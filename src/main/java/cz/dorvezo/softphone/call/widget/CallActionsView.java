/*
 * Builds a call-screen strip of six round action buttons from an inflated layout, styles them, and
 * wires their clicks. Clicks on mute, speaker, video, full screen and CRM info are forwarded to an
 * optional listener, while home opens HomeActivity itself. Callers push state in: updateControls
 * takes a CallFunctions set, enables or hides buttons, and reads mute and route state from
 * Instance.Audio. setAudioRouteIcon and changeMuteState mark an active speaker or mute button by
 * painting the shared highlight colour behind it.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class CallActionsView extends FrameLayout {

    private final FloatActionButton mHomeButton;
    private final FloatActionButton mMuteButton;
    private final FloatActionButton mSpeakerButton;
    private final FloatActionButton mVideoButton;
    private final FloatActionButton mFullScreenButton;
    private final FloatActionButton mCrmInfoButton;
    /**
     * Highlight fill used by setAudioRouteIcon and changeMuteState when a route or mute is active;
     * they pass 0 instead to clear it.
     */
    private final int mColor;
    /**
     * Set directly or through setCallActionsListener; while null, every button except home does
     * nothing on click.
     */
    public CallActionsListener mCallActionsListener;

    public CallActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation has to come first, since the findViewById calls below would otherwise return
        // null and the styling calls on them would throw.
        LayoutInflater.from(context).inflate(R.layout.call_actions, this);

        mHomeButton = findViewById(R.id.home_btn);
        mMuteButton = findViewById(R.id.mute_btn);
        mSpeakerButton = findViewById(R.id.speaker_btn);
        mVideoButton = findViewById(R.id.video_btn);
        mFullScreenButton = findViewById(R.id.full_screen_btn);
        mCrmInfoButton = findViewById(R.id.crm_btn);

        CheatSheet.setup(mHomeButton);
        CheatSheet.setup(mMuteButton);
        CheatSheet.setup(mVideoButton);
        CheatSheet.setup(mFullScreenButton);
        CheatSheet.setup(mSpeakerButton);
        CheatSheet.setup(mCrmInfoButton);

        mColor = AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg);
        int background = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);

        // Mute, speaker and CRM pass 1 as the second argument here and in the ripple calls below,
        // so those three are styled alike; setAudioRouteIcon and changeMuteState reuse 1 when they
        // repaint.
        mHomeButton.setButtonBackground(0, 0);
        mMuteButton.setButtonBackground(0, 1);
        mSpeakerButton.setButtonBackground(0, 1);
        mVideoButton.setButtonBackground(0, 0);
        mFullScreenButton.setButtonBackground(0, 0);
        mCrmInfoButton.setButtonBackground(0, 1);

        mHomeButton.setBackgroundRippleColor(background);
        mMuteButton.setBackgroundRippleColor(background, 1);
        mSpeakerButton.setBackgroundRippleColor(background, 1);
        mVideoButton.setBackgroundRippleColor(background);
        mFullScreenButton.setBackgroundRippleColor(background);
        mCrmInfoButton.setBackgroundRippleColor(background, 1);

        // Each button is sized to its icon's intrinsic size before the icon is set.
        setActionDrawable(mHomeButton, AndroidUtil.getDrawable(R.drawable.ic_home_24dp));
        setActionDrawable(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp));
        setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(R.drawable.ic_volume_up_24dp));
        setActionDrawable(mVideoButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        setActionDrawable(mFullScreenButton, AndroidUtil.getDrawable(R.drawable.ic_fullscreen_48dp));
        setActionDrawable(mCrmInfoButton, AndroidUtil.getDrawable(R.drawable.ic_crm_info));

        // The listener fields are assigned in their declarations, which run before this
        // constructor body, so they are already non-null here.
        mMuteButton.setOnClickListener(mMuteClickListener);
        mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        mVideoButton.setOnClickListener(mVideoClickListener);
        mHomeButton.setOnClickListener(mHomeClickListener);
        mFullScreenButton.setOnClickListener(mFullScreenClickListener);
        mCrmInfoButton.setOnClickListener(mCrmInfoClickListener);

        // Two-colour top-to-bottom fill with square corners behind the whole strip.
        int [] colors = new int[]{
                AndroidUtil.getColor(R.color.ca_linear_gradient_top),
                AndroidUtil.getColor(R.color.ca_linear_gradient_bottom)
        };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(0f);
        setBackground(gd);
    }

    /**
     * A null set leaves every button unchanged. Mute and speaker state are refreshed only while
     * that function is available, so a disabled button keeps its last highlight. Speaker is also
     * dimmed to half alpha when disabled, whereas video, full screen and CRM are removed with GONE
     * so the layout closes the gap.
     */
    public void updateControls(CallFunctions functions) {
        if (functions == null) return;

        if (functions.mute)
            changeMuteState(Instance.Audio.isMuted());

        if (functions.speaker)
            setAudioRouteIcon(Instance.Audio.getCurrentHardwareAudioRoute());

        mHomeButton.setEnabled(functions.main);
        mMuteButton.setEnabled(functions.mute);
        mSpeakerButton.setEnabled(functions.speaker);
        mSpeakerButton.setAlpha(functions.speaker ? 1f : 0.5f);

        mVideoButton.setVisibility(functions.video ? VISIBLE : GONE);
        mFullScreenButton.setVisibility(functions.fullScreenVideo ? VISIBLE : GONE);
        mCrmInfoButton.setVisibility(!functions.crm ? GONE : VISIBLE);
    }

    /**
     * Starts from the volume icon with no highlight, which also covers a null route and any value
     * without a case. Receiver is never highlighted and only swaps to its own icon when more than
     * two routes exist; with routes receiver, speaker and Bluetooth the length is 3, so the
     * receiver icon shows. Headset, speaker and both Bluetooth kinds are highlighted.
     */
    public void setAudioRouteIcon(AudioRoute route) {
        int icon = R.drawable.ic_volume_up_24dp;
        int backgroundColor = 0;

        if (route != null) {
            switch (route) {
                case Receiver:
                    if (Instance.Audio.getAvailableCallAudioRoutes().length > 2)
                        icon = R.drawable.ic_route_receiver;
                    break;
                case Headset:
                    icon = R.drawable.ic_route_headset;
                    backgroundColor = mColor;
                    break;
                case Speaker:
                    icon = R.drawable.ic_volume_up_24dp;
                    backgroundColor = mColor;
                    break;
                case BluetoothSCO:
                case BluetoothA2DP:
                    icon = R.drawable.ic_route_bluetooth;
                    backgroundColor = mColor;
                    break;
            }
        }
        setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(icon));
        mSpeakerButton.setButtonBackground(backgroundColor, 1);
    }

    /**
     * The drawable must be non-null. Its intrinsic size sets the button dimensions before the icon
     * is set; a drawable with no intrinsic size reports -1.
     */
    public void setActionDrawable(FloatActionButton button, Drawable drawable) {
        button.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        button.setIconDrawable(drawable);
    }

    public void setVideoActionDrawable(Drawable drawable) {
        setActionDrawable(mVideoButton, drawable);
    }

    /**
     * Touches only the full-screen button; a later updateControls call resets it from
     * fullScreenVideo.
     */
    public void updateFullScreenVideoButtonVisibility(boolean hasVideo) {
        mFullScreenButton.setVisibility(hasVideo ? VISIBLE : GONE);
    }

    public void setCallActionsListener(CallActionsListener listener) {
        mCallActionsListener = listener;
    }

    /**
     * Only the fill behind the button changes; the icon stays the mic-off one set in the
     * constructor.
     */
    public void changeMuteState(boolean isMuted) {
        int backgroundColor = 0;
        if (isMuted)
            backgroundColor = mColor;

        mMuteButton.setButtonBackground(backgroundColor, 1);
    }

    /**
     * Receives every button click except home, which the view handles itself.
     */
    public interface CallActionsListener {
        void onSpeakerClicked();
        void onMuteClicked();
        void onCameraClicked();
        void onFullScreenClicked();
        void onCrmInfoClicked();
    }

    public enum DrawableType {
        Home,
        Mute,
        Speaker,
        Video
    }

    /**
     * Each forwarding listener checks for null because the listener may be unset at click time.
     */
    View.OnClickListener mSpeakerClickListener = view -> {
        if (mCallActionsListener != null)
            mCallActionsListener.onSpeakerClicked();
    };

    View.OnClickListener mMuteClickListener = view -> {
        if (mCallActionsListener != null)
            mCallActionsListener.onMuteClicked();
    };

    View.OnClickListener mVideoClickListener = view -> {
        if (mCallActionsListener != null)
            mCallActionsListener.onCameraClicked();
    };

    /**
     * Home does not go through the listener. FLAG_ACTIVITY_CLEAR_TOP closes any activities above
     * an existing HomeActivity in the task instead of stacking another one on top.
     */
    View.OnClickListener mHomeClickListener = view -> {
        Context context = getContext();
        context.startActivity(new Intent(context, HomeActivity.class).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    };

    View.OnClickListener mFullScreenClickListener = view -> {
        if (mCallActionsListener != null)
            mCallActionsListener.onFullScreenClicked();
    };

    View.OnClickListener mCrmInfoClickListener = view -> {
        if (mCallActionsListener != null)
            mCallActionsListener.onCrmInfoClicked();
    };
}
