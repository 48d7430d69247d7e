/*
 * Presents the in-call controls as swipeable pages: a page of call buttons, a volume-boost page
 * that also shows jitter and packet loss, and, when more than one stored action exists, a grid of
 * DTMF actions. The constructor inflates and orders the pages once and hands them to
 * WorkspaceAdapter. Button clicks reach the listener only after setCallControlListener has
 * registered the shared click handler, which maps each click to one CallControlListener callback.
 * The host then drives the buttons through updateControls, updateKeypadButton and changeHoldState,
 * and the stats text through updateStats.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.adapter.InCallDtmfGridAdapter;
import cz.dorvezo.softphone.call.util.ActionButtonStyler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;

/**
 * Custom view containing UI logic for call controls.
 */
public class CallControlsView extends ViewPager {

    /**
     * Page indices follow the order in which the constructor adds views; DTMF_COMMANDS_PAGE only
     * exists when the action storage holds two or more items.
     */
    public static final int CALL_CONTROLS_PAGE = 0;
    public static final int VOLUME_CONTROLS_PAGE = 1;
    public static final int DTMF_COMMANDS_PAGE = 2;

    /**
     * Callbacks fired by onButtonClick, plus onActionClicked from the DTMF grid; onAddCallClicked
     * is reached from both add-call buttons.
     */
    public interface CallControlListener {
        void onKeypadButtonClicked();

        void onHoldClicked();

        void onRecordClicked();

        void onTransferClicked();

        void onAttTransferClicked();

        void onAddCallClicked();

        void onJoinClicked();

        void onSplitClicked();

        void onCommandsButtonClicked();

        void onActionClicked(Action action);
    }

    private final ViewGroup mCallControlLayout;
    private final ViewGroup mVolumeControlLayout;

    private final TextView mJitterView;
    private final TextView mPacketLossView;

    private final CallControlButton mKeypadButton;
    private final CallControlButton mHoldButton;
    private final CallControlButton mRecordButton;
    private final CallControlButton mTransferButton;
    private final CallControlButton mJoinButton;
    private final CallControlButton mAddCallButton;
    private final CallControlButton mSplitButton;
    private final CallControlButton mAttTransferButton;
    private final CallControlButton mDtmfCommandsButton;
    private final CallControlButton mAddCallButtonMultiCall;

    private final WorkspaceAdapter mAdapter;
    private final int mRecordButtonColor;
    /**
     * Read once at construction; it decides whether the single commands button is styled, whether
     * the grid page is added, and whether updateControls shows the commands button.
     */
    private final int mCommandsCount;
    @Nullable
    private CallControlListener mCallControlListener;
    /**
     * Null until registerButtonListeners runs; updateKeypadButton reuses it, so calling that
     * method earlier leaves the keypad without a click handler.
     */
    private OnClickListener mButtonClickListener;

    public CallControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent, so the roots have no container until WorkspaceAdapter adds
        // them as pages.
        mCallControlLayout = (ViewGroup) inflater.inflate(R.layout.call_control_functions, null);
        mVolumeControlLayout = (ViewGroup) inflater.inflate(R.layout.volume_booster, null);

        mJitterView = mVolumeControlLayout.findViewById(R.id.jitter);
        mPacketLossView = mVolumeControlLayout.findViewById(R.id.packet_loss);

        mKeypadButton = mCallControlLayout.findViewById(R.id.keypad_btn);
        mHoldButton = mCallControlLayout.findViewById(R.id.hold_btn);
        mRecordButton = mCallControlLayout.findViewById(R.id.recording_btn);
        mTransferButton = mCallControlLayout.findViewById(R.id.transfer_btn);
        mJoinButton = mCallControlLayout.findViewById(R.id.join_btn);
        mAddCallButton = mCallControlLayout.findViewById(R.id.add_call_btn);
        mSplitButton = mCallControlLayout.findViewById(R.id.split_btn);
        mAttTransferButton = mCallControlLayout.findViewById(R.id.att_transfer_btn);
        mDtmfCommandsButton = mCallControlLayout.findViewById(R.id.dtmf_commands_btn);
        mAddCallButtonMultiCall = mCallControlLayout.findViewById(R.id.add_call_btn_multi_call);

        mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);
        DrawableUtil.setButtonAlpha(mJoinButton, 153 /* 60% */);

        // Must run after the volume layout is inflated, since it looks the sliders up inside it.
        setUpSeekBars();

        final ArrayList<View> views = new ArrayList<>();
        views.add(mCallControlLayout);
        views.add(mVolumeControlLayout);

        final ActionButtonStorage actionButtonStorage = SoftphoneGuiContext.instance().getActionButtonStorage();
        mCommandsCount = actionButtonStorage.getItemCount();

        // With zero actions neither branch runs, so no grid page exists and updateControls hides
        // the commands button.
        if (mCommandsCount > 0) {
            ImageLoader imageLoader = new ImageLoader(Glide.with(context));

            // A single action is shown directly on the commands button instead of opening a grid
            // page.
            if (mCommandsCount == 1) {
                new ActionButtonStyler(imageLoader).apply(mDtmfCommandsButton, actionButtonStorage.getItem(0));
            } else {
                // Multiple actions, show dtmf grid
                final InCallDtmfView dtmfAnchor = (InCallDtmfView) inflater.inflate(R.layout.in_call_dtmf, null);
                // Grid cells forward the tapped action to whichever listener is set at the time of
                // the click.
                dtmfAnchor.setAdapter(new InCallDtmfGridAdapter(inflater, imageLoader,
                        action -> mCallControlListener.onActionClicked(action)));

                views.add(dtmfAnchor);
            }
        }

        // Resulting page order is controls (0), volume (1), then the optional grid (2).
        mAdapter = new WorkspaceAdapter(views);
        setAdapter(mAdapter);
    }

    /**
     * Each call re-registers the same handler on all ten buttons; a null listener keeps the
     * handlers but makes onButtonClick return early.
     */
    public void setCallControlListener(@Nullable CallControlListener listener) {
        mCallControlListener = listener;
        registerButtonListeners();
    }

    private void registerButtonListeners() {
        mButtonClickListener = this::onButtonClick;

        mKeypadButton.setOnClickListener(mButtonClickListener);
        mHoldButton.setOnClickListener(mButtonClickListener);
        mRecordButton.setOnClickListener(mButtonClickListener);
        mTransferButton.setOnClickListener(mButtonClickListener);
        mAttTransferButton.setOnClickListener(mButtonClickListener);
        mJoinButton.setOnClickListener(mButtonClickListener);
        mAddCallButton.setOnClickListener(mButtonClickListener);
        mSplitButton.setOnClickListener(mButtonClickListener);
        mDtmfCommandsButton.setOnClickListener(mButtonClickListener);
        mAddCallButtonMultiCall.setOnClickListener(mButtonClickListener);
    }

    /**
     * The clicked view's parent is compared with each CallControlButton, so the view passed in is
     * expected to be a child of one of them; a parent matching none of them is ignored.
     */
    private void onButtonClick(View view) {
        if (mCallControlListener == null) {
            return;
        }

        ViewParent anchor = view.getParent();

        if (anchor == mKeypadButton) {
            // Focus is cleared before the callback so TalkBack does not stay on the keypad button
            // while the keypad opens.
            clearKeypadButtonAccessibilityFocus();
            mCallControlListener.onKeypadButtonClicked();
        } else if (anchor == mHoldButton) {
            mCallControlListener.onHoldClicked();
        } else if (anchor == mRecordButton) {
            mCallControlListener.onRecordClicked();
        } else if (anchor == mTransferButton) {
            mCallControlListener.onTransferClicked();
        } else if (anchor == mAttTransferButton) {
            mCallControlListener.onAttTransferClicked();
        } else if (anchor == mJoinButton) {
            mCallControlListener.onJoinClicked();
        } else if (anchor == mAddCallButton) {
            mCallControlListener.onAddCallClicked();
        } else if (anchor == mSplitButton) {
            mCallControlListener.onSplitClicked();
        } else if (anchor == mDtmfCommandsButton) {
            mCallControlListener.onCommandsButtonClicked();
        } else if (anchor == mAddCallButtonMultiCall) {
            mCallControlListener.onAddCallClicked();
        }
    }

    /**
     * Sliders run 0 to 15 and map to a stored boost of progress minus 7, so the boost spans -7 to
     * +8: a stored 0 shows as 7, and dragging to 15 stores 8. A missing slider in the layout is
     * simply skipped.
     */
    public void setUpSeekBars() {
        ContinuousSlider inputBoostSeekBar = mVolumeControlLayout.findViewById(R.id.input_boost_seek_bar);
        ContinuousSlider outputBoostSeekBar = mVolumeControlLayout.findViewById(R.id.output_boost_seek_bar);

        if (inputBoostSeekBar != null) {
            inputBoostSeekBar.setMax(15f);
            inputBoostSeekBar.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);
            inputBoostSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onStartTracking(BaseSlider seekBar) {
                }

                @Override
                public void onStopTracking(BaseSlider seekBar) {
                }

                @Override
                public void onProgressChanged(BaseSlider seekBar, float progress, boolean fromUser) {
                    // Fires for every change, whether from the user or not; the float is
                    // truncated, so progress 3.6 stores 3 - 7 = -4.
                    GuiContext.instance().volumeBoostMicrophone.set((int) progress - 7);
                }
            });
        }
        if (outputBoostSeekBar != null) {
            outputBoostSeekBar.setMax(15f);
            outputBoostSeekBar.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);
            outputBoostSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onStartTracking(BaseSlider seekBar) {
                }

                @Override
                public void onStopTracking(BaseSlider seekBar) {
                }

                @Override
                public void onProgressChanged(BaseSlider seekBar, float progress, boolean fromUser) {
                    // Same mapping as the microphone slider, written to the playback boost.
                    GuiContext.instance().volumeBoostPlayback.set((int) progress - 7);
                }
            });
        }
    }

    /**
     * The cast assumes this view sits in a RelativeLayout; only the transfer, join, split and
     * attended-transfer buttons get the same top margin.
     */
    public void setMargins(int margin) {
        ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin = margin;
        setMargins(mTransferButton.getLayoutParams(), margin);
        setMargins(mJoinButton.getLayoutParams(), margin);
        setMargins(mSplitButton.getLayoutParams(), margin);
        setMargins(mAttTransferButton.getLayoutParams(), margin);
    }

    /**
     * Dispatches on the runtime type to the typed overloads; params of any other type are left
     * unchanged.
     */
    private void setMargins(ViewGroup.LayoutParams params, int margin) {
        if (params instanceof RelativeLayout.LayoutParams) {
            setMargins((RelativeLayout.LayoutParams) params, margin);
        }

        if (params instanceof FrameLayout.LayoutParams) {
            setMargins((FrameLayout.LayoutParams) params, margin);
        }
    }

    /**
     * Chosen by the static parameter type, so this overload only receives RelativeLayout params.
     */
    private void setMargins(RelativeLayout.LayoutParams params, int margin) {
        //noinspection RedundantCast
        ((RelativeLayout.LayoutParams) params).topMargin = margin;
    }

    private void setMargins(FrameLayout.LayoutParams params, int margin) {
        //noinspection RedundantCast
        ((FrameLayout.LayoutParams) params).topMargin = margin;
    }


    /**
     * A null argument leaves every control as it was.
     */
    public void updateControls(CallFunctions callFunctions) {
        if (callFunctions == null) {
            return;
        }

        mHoldButton.setVisibility(callFunctions.hold ? View.VISIBLE : View.GONE);
        mRecordButton.setVisibility(callFunctions.record ? View.VISIBLE : View.GONE);

        // A disabled keypad is taken to mean the call is on hold, so the hold button gets its
        // pressed color.
        boolean isHold = callFunctions.keypad == CallFunctions.ControlState.DISABLED;
        changeHoldState(isHold);

        boolean showTransferButton;
        // Conference mode picks which of split, join and the two add-call buttons appear; only
        // CONFERENCE sets the flag that hides the plain transfer button.
        switch (callFunctions.conferenceMode) {
            case CONFERENCE:
                mSplitButton.setVisibility(View.VISIBLE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.VISIBLE);
                mAddCallButtonMultiCall.setVisibility(View.GONE);
                showTransferButton = true;
                break;
            case JOIN:
                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.VISIBLE);
                mAddCallButton.setVisibility(View.GONE);
                mAddCallButtonMultiCall.setVisibility(View.VISIBLE);
                showTransferButton = false;
                break;
            case ADD:
                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.VISIBLE);
                mAddCallButtonMultiCall.setVisibility(View.GONE);
                showTransferButton = false;
                break;
            // Any other mode hides all four multi-call buttons.
            default:
                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.GONE);
                mAddCallButtonMultiCall.setVisibility(View.GONE);
                showTransferButton = false;
                break;
        }
        updateKeypadButton(callFunctions.keypad);
        mRecordButton.setVisibility(callFunctions.record ? View.VISIBLE : View.GONE);
        // Plain transfer needs transfer allowed and no conference; attended transfer needs only
        // transfer allowed. Example: CONFERENCE with transfer true shows attended transfer but not
        // plain transfer.
        mTransferButton.setVisibility(!showTransferButton && callFunctions.transfer ? View.VISIBLE : View.GONE);
        mAttTransferButton.setVisibility(callFunctions.transfer ? View.VISIBLE : View.GONE);
        mDtmfCommandsButton.setVisibility(mCommandsCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Jitter is divided by 1000 and truncated; only results from 1 to 999 are shown, so 25400
     * gives 25, while 999 gives 0 and shows the not-available label.
     */
    public void updateStats(Call.Statistics statistics) {
        int jitter = (int) (statistics.meteredNetworkJitter / 1000.0);

        String jitterValueString;
        if (jitter > 0 && jitter < 1000) {
            jitterValueString = AndroidUtil.getResources().getString(R.string.lbl_jitter_value, jitter);
        } else {
            jitterValueString = AndroidUtil.getResources().getString(R.string.lbl_na);
        }

        String fullJitterString = AndroidUtil.getResources().getString(R.string.lbl_jitter_template,
                AndroidUtil.getResources().getString(R.string.jitter), jitterValueString);

        mJitterView.setText(fullJitterString);

        // Packet loss is passed to the template as is, without range checks.
        String fullPacketLoss = AndroidUtil.getResources().getString(R.string.lbl_packet_loss_template,
                AndroidUtil.getResources().getString(R.string.lbl_packet_loss),
                statistics.jitterBufferPacketLossPercentage);

        mPacketLossView.setText(fullPacketLoss);
    }

    /**
     * Only the background color changes; visibility is handled by updateControls.
     */
    public void changeHoldState(boolean isHold) {
        int color = isHold ? mHoldButton.getPressedColor() : mHoldButton.getColor();
        mHoldButton.setButtonBackground(color);
    }

    /**
     * GONE hides the keypad button; any other non-ENABLED state leaves it visible at half alpha
     * with no click handler, and ENABLED restores full alpha and the shared handler.
     */
    public void updateKeypadButton(CallFunctions.ControlState keypadState) {
        final boolean enabled = keypadState == CallFunctions.ControlState.ENABLED;
        mKeypadButton.setVisibility(keypadState == CallFunctions.ControlState.GONE ? View.GONE : View.VISIBLE);
        mKeypadButton.setAlpha(enabled ? 1.0f : 0.5f);
        mKeypadButton.setOnClickListener(enabled ? mButtonClickListener : null);
    }

    /**
     * Clears accessibility focus from the keypad button when TalkBack is enabled.
     */
    private void clearKeypadButtonAccessibilityFocus() {
        // Without TalkBack nothing is done.
        if (Util.isTalkBackEnabled()) {
            mKeypadButton.performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
                    null);
        }
    }

    public void stopRecordButtonAnimation() {
        mRecordButton.stopBackgroundAnimation();
    }

    public void startRecordButtonAnimation() {
        // Animation uses the record color read once in the constructor.
        mRecordButton.playBackgroundAnimation(mRecordButtonColor);
    }

    /**
     * Applies one scale ratio to all ten buttons so the grid stays proportional.
     */
    public void adjustViewsDimensions(float scaleRatio) {
        mKeypadButton.adjustDimensions(scaleRatio);
        mHoldButton.adjustDimensions(scaleRatio);
        mRecordButton.adjustDimensions(scaleRatio);
        mTransferButton.adjustDimensions(scaleRatio);
        mJoinButton.adjustDimensions(scaleRatio);
        mAddCallButton.adjustDimensions(scaleRatio);
        mAttTransferButton.adjustDimensions(scaleRatio);
        mSplitButton.adjustDimensions(scaleRatio);
        mDtmfCommandsButton.adjustDimensions(scaleRatio);
        mAddCallButtonMultiCall.adjustDimensions(scaleRatio);
    }

    public void setDtmfCommandButtonVisibility(int visibility) {
        mDtmfCommandsButton.setVisibility(visibility);
    }

    /**
     * Fills the caller's rect with the button's on-screen visible bounds; the boolean result of
     * getGlobalVisibleRect is dropped.
     */
    public void calculateDtmfCommandButtonLocation(Rect buttonRect) {
        mDtmfCommandsButton.getGlobalVisibleRect(buttonRect);
    }

    /**
     * Serves a fixed list of prebuilt views: each page is the View itself, added to the pager on
     * instantiate and removed on destroy, so the same instances are reused.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {

        private final ArrayList<View> mViews;

        public WorkspaceAdapter(final ArrayList<View> views) {
            mViews = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            // Forced visible on each instantiation, overriding any visibility the view carried
            // before.
            view.setVisibility(View.VISIBLE);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returns the adapter's own list, so changes made through it affect the pages.
         */
        public ArrayList<View> getViews() {
            return mViews;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }

}
