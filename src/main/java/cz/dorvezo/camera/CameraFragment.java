package cz.dorvezo.camera;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.view.PreviewView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

import java.io.File;
import java.util.HashMap;

/**
 * Fragment composing the camera UI and providing simple API for easier communication between the
 * host application and the CameraX library. The calling application can customize some elements of
 * UI via settings.
 *
 * The fragment is not restrictive about the host Activity; besides the CameraFragmentInterface
 * implementation, there are no further limitations.
 */
public class CameraFragment extends Fragment implements CameraXController.OnCameraResultCallback, SystemUIControlFragment {

    /**
     * Interface that must be implemented by the fragment's host activity.
     *
     * The fragment's host needs to implement at least {@link CameraFragmentInterface#getCameraUseCase()},
     * {@link CameraFragmentInterface#getFlashUiModeSetting()} and
     * {@link CameraFragmentInterface#shouldShowCapturingUi()} methods.
     */
    public interface CameraFragmentInterface {
        /**
         * Return the current camera use case as a bit mask; the bit 2 enables image capture and
         * the bit 4 enables video capture.
         */
        int getCameraUseCase();

        /**
         * Passes the captured file (image or video) to the fragment's host.
         *
         * This method represents an opportunity for the fragment's host to process the
         * captured file (uploading, moving, naming, further processing, ...).
         *
         * @param file The captured file.
         * @param mediaType The type of the captured media
         */
        default void onCameraResult(File file, MediaType mediaType) { }

        /**
         * Return the demanded usage of the flash button.
         *
         * The mode values are:
         * <ul>
         *     <li>0 The flash button is not shown</li>
         *     <li>2 The flash is toggled between off and torch mode, when pressed</li>
         *     <li>any other value: the camera cycles the flash mode, when pressed</li>
         * </ul>
         */
        int getFlashUiModeSetting();

        /**
         * Indicates that the camera is ready for use.
         */
        default void onCameraStarted() { }

        /**
         * Requests the fragment's host to indicate whether the UI is demanded to be in the capturing
         * mode.
         */
        boolean shouldShowCapturingUi();
    }

    private static final Log LOG = new Log(CameraFragment.class);

    public static final String EXTRA_CAPTURE_IMAGE = "_capture_image";
    public static final String EXTRA_CAPTURE_VIDEO = "_capture_video";

    private PreviewView mPreviewView;
    private boolean mFlashAvailable = true;
    private boolean mVideoEnabledCurrent;
    private TextView mHintView;
    private ImageSwitcher mFlashModeButton;
    private ImageView mSwitchFacingButton;
    private ImageView mCaptureButton;
    private ImageView mCloseButton;
    private View mRecordingContainer;
    private DeviceOrientationCatcher mDeviceOrientationCatcher;

    private Drawable mPressedDrawable;
    private Drawable mNormalDrawable;
    private boolean mCameraStartAttempted; // true if CameraX start has been attempted
    private CameraXController mCameraController;
    private HashMap<Integer, Drawable> mCameraSwitchDrawables; // switch button drawables keyed by lens facing
    private Chronometer mRecordingTime; // Chronometer showing the recording time

    private static final long ANIMATION_FLASH_SLOW_MILLIS = 100;
    private static final long ANIMATION_FLASH_FAST_MILLIS = 50;
    private final int SENSORS_FREQUENCY = 3;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera, container, false);

        mPreviewView = root.findViewById(R.id.camera_preview);
        mHintView = root.findViewById(R.id.hint);

        // Buttons initialization
        initButtons(root);
        // Buttons stay hidden until onCameraReady posts restoreButtonState. initButtons must run
        // first because this dereferences the views it looks up.
        hideButtons();

        // Buttons drawables initialization
        initDrawables(root);

        initRecordingVariables(root);

        return root;
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pads the bottom of the controls by the navigation inset so they stay reachable once the
        // system bars are hidden. Observing with the view lifecycle owner stops updates when the
        // view is destroyed.
        getSystemUIController().hideSystemBars(getViewLifecycleOwner())
                .observe(getViewLifecycleOwner(), insets -> {
                    view.findViewById(R.id.camera_ui_container)
                            .setPadding(0, 0, 0, insets.insetBottom);
                });
        attemptCameraStart();
    }

    /**
     * Before the camera has started there is no controller, and the callback is silently dropped.
     */
    public void setOnImageAnalyzeCallback(CameraXController.ImageAnalyzeCallback onImageAnalyze) {
        if (mCameraController != null) {
            mCameraController.setImageAnalysisCallback(onImageAnalyze);
            mCameraController.startImageAnalysis();
        }
    }

    public void clearOnImageAnalyzeCallback() {
        if (mCameraController != null) {
            mCameraController.clearOnImageAnalysisCallback();
            mCameraController.stopImageAnalysis();
        }
    }

    protected void startCamera(@NonNull CameraXController.OnCameraStartedCallback listener) {
        // Avoid repetitive initialization of CameraX unless needed.
        if (isCameraStarted())
            return;

        // Set before the controller exists, so any further attemptCameraStart for this view
        // returns early.
        mCameraStartAttempted = true;

        // Use the pre-defined use case as given by the host app
        final int useCase = getFragmentInterface().getCameraUseCase();

        // Init the camera controller
        mCameraController = new CameraXController(
                this,
                listener,
                mPreviewView,
                useCase,
                getFragmentInterface().getFlashUiModeSetting()
        );

        // Register the callback receiving the camera results
        mCameraController.registerOnResultSavedCallback(this);
    }

    protected boolean isCameraStarted() {
        // Stays true after the first attempt even if the camera failed to start. Only
        // onDestroyView resets it, so each view gets one start attempt.
        return mCameraController != null || mCameraStartAttempted;
    }

    private void showCameraMissingAndFinish() {
        ToastUtil.longToast(R.string.login_scan_camera_missing);
        // Finishes the whole host activity, not only this fragment.
        requireActivity().finish();
    }

    private void initDrawables(View root) {
        // Init normal drawable
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();

        // Init pressed drawable (tinted)
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));

        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable uses the first matching entry. The empty state set matches
        // everything, so it must stay the last one added.
        selector.addState(new int[] {android.R.attr.state_pressed}, mPressedDrawable);
        selector.addState(new int[] {}, mNormalDrawable);

        mCaptureButton.setImageDrawable(selector);
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));

        mCameraSwitchDrawables = new HashMap<>();
        mCameraSwitchDrawables.put(CameraSelector.LENS_FACING_FRONT, AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp));
        mCameraSwitchDrawables.put(CameraSelector.LENS_FACING_BACK, AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp));
    }

    private void initRecordingVariables(View root) {
        // Init recording indicator
        mRecordingContainer = root.findViewById(R.id.recording_container);
        mRecordingContainer.setVisibility(View.GONE);
        // Init recording icon drawable
        ImageView recordingButton = root.findViewById(R.id.recording_icon);
        Drawable recording = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(recording, AndroidUtil.getColor(R.color.capture_pressed_color));
        recordingButton.setImageDrawable(recording);
        // Init chronometer
        mRecordingTime = root.findViewById(R.id.recording_time);
    }

    /**
     *
     * @return true if the video capturing is enabled through arguments and through the settings.
     */
    private boolean isVideoEnabledDefault() {
        // Needs both the argument and bit 4 of the use case. For example, a use case of 6 (2|4)
        // enables video and images, and 2 enables only images.
        return getArguments() != null && getArguments().getBoolean(EXTRA_CAPTURE_VIDEO)
                && (getFragmentInterface().getCameraUseCase() & 4) == 4;
    }

    /**
     *
     * @return true if the photo capturing is enabled through arguments and through the settings
     */
    private boolean isImageEnabledDefault() {
        return getArguments() != null && getArguments().getBoolean(EXTRA_CAPTURE_IMAGE)
                && (getFragmentInterface().getCameraUseCase() & 2) == 2;
    }

    private void initButtons(View root) {
        // Init capture button
        mCaptureButton = root.findViewById(R.id.btn_capture);

        // Make it clickable only if the image use case is enabled
        if (isImageEnabledDefault())
            mCaptureButton.setOnClickListener(this::onCaptureClick);

        // Init close button
        mCloseButton = root.findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(view -> requireActivity().finish());

        // Set onTouchListener to catch standard press events, long press possible only if the
        // video use case is enabled
        mCaptureButton.setOnTouchListener(this::onCaptureButtonTouch);
        // Only the initial state. updateVideoEnabledState later sets or clears the long click
        // listener according to the camera's video capabilities.
        if (isVideoEnabledDefault())
            mCaptureButton.setOnLongClickListener(this::onCaptureLongClick);

        // Init flash mode button
        initFlashButton(root);

        // Init facing switch button
        mSwitchFacingButton = root.findViewById(R.id.camera_switch);
        mSwitchFacingButton.setOnClickListener(this::onFacingSwitchButtonClicked);
    }

    private void initFlashButton(View root) {
        mFlashModeButton = root.findViewById(R.id.btn_flash);

        int mode = getFragmentInterface().getFlashUiModeSetting();
        // With mode 0 the button gets no listener or factory. It stays hidden because
        // restoreButtonState never shows it for this mode.
        if (mode == 0) {
            return;
        }

        mFlashModeButton.setOnClickListener(this::onFlashModeButtonClicked);
        // An ImageSwitcher builds its children through the factory, so it must be set before any
        // setImageDrawable call such as flashModeChanged below.
        mFlashModeButton.setFactory(this::getFlashImageView);

        // Set in and out animations of the flash icons
        mFlashModeButton.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in));
        mFlashModeButton.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out));

        // In torch mode show the torch drawable
        if (mode == 2) {
            // FLASH_MODE_OFF falls into the default branch of flashModeChanged, which shows the
            // torch icon when the setting is 2.
            flashModeChanged(ImageCapture.FLASH_MODE_OFF);
        }
    }

    /**
     * The close button and the hint are not affected.
     */
    private void hideButtons() {
        mCaptureButton.setVisibility(View.GONE);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }

    private void restoreButtonState() {
        if (((CameraFragmentInterface) requireActivity()).shouldShowCapturingUi()) {
            mCaptureButton.setVisibility(View.VISIBLE);

            // Restore camera facing switch button state, hide it if front/rear device doesn't exist
            if (CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_FRONT) && CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_BACK)) {
                mSwitchFacingButton.setVisibility(View.VISIBLE);
                mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(mCameraController.getCameraFacing()));
            } else {
                mSwitchFacingButton.setVisibility(View.GONE);
            }
        } else {
            // Do not show the capture/facing switch buttons when the host doesn't demand the capturing UI
            mCaptureButton.setVisibility(View.GONE);
            mSwitchFacingButton.setVisibility(View.GONE);
        }

        // Shown only when the host setting allows a flash button and the current lens has a flash.
        if (getFragmentInterface().getFlashUiModeSetting() != 0
                && mCameraController.isFlashAvailable()) {
            mFlashModeButton.setVisibility(View.VISIBLE);
            flashModeChanged(mCameraController.getFlashMode());
        } else {
            setFlashAvailable(false);
        }
    }

    /**
     * Updates the UI/UX based on the current video capture status.
     * Disable it if the video capture isn't possible.
     */
    private void updateVideoCaptureUI() {
        // If the state changed in the meantime, reflect that
        updateVideoEnabledState();

        // Show/hide visual indicator of the video capture with the chronometer
        if (mCameraController.isCapturingVideo())
            mRecordingContainer.setVisibility(View.VISIBLE);
        else
            mRecordingContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Updates the video capturing state based on the CameraFragment's use case and the current
     * camera device's hw capabilities.
     */
    private void updateVideoEnabledState() {
        // Re-evaluated on every facing change because the other lens may not support video
        // capture.
        mVideoEnabledCurrent = isVideoEnabledDefault() && mCameraController.hasVideoCaptureCapabilities();
        // Short click => camera capture; Long click => video capture
        if (mVideoEnabledCurrent) {
            mHintView.setVisibility(View.VISIBLE);
            // The hint wording depends on whether a short press also captures an image.
            mHintView.setText(isImageEnabledDefault() ? R.string.lbl_hold_for_video : R.string.lbl_hold_to_capture_video);
            mCaptureButton.setOnLongClickListener(this::onCaptureLongClick);
            LOG.info("Video enabled");
        } else {
            mHintView.setVisibility(View.GONE);
            mCaptureButton.setOnLongClickListener(null);
            LOG.info("Video disabled");
        }
    }

    private void createOrientationCatcher() {
        mDeviceOrientationCatcher = new DeviceOrientationCatcher(requireContext(), 10);
        // Calls mCameraController, so this must only be called after the camera is ready.
        mDeviceOrientationCatcher.setChangedCallback((deviceOrientation) -> mCameraController.setOrientation(deviceOrientation));
        mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
    }

    /**
     * Starts the camera start workflow
     * Does not take into account the presence of camera permission
     */
    private void attemptCameraStart() {
        if (isCameraStarted()) {
            return;
        }
        // The start only happens in RESUMED. Earlier calls, such as the one from onViewCreated,
        // return without effect and rely on the posted retry from onResume.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            startCamera(new CameraXController.OnCameraStartedCallback() {
                @Override
                public void onCameraStarted() {
                    CameraFragment.this.onCameraReady();
                }

                @Override
                public void onCameraFailure() {
                    CameraFragment.this.showCameraMissingAndFinish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
        }
        // Attempt the camera start once the resume has been processed
        AndroidUtil.handler.post(this::attemptCameraStart);
    }

    @Override
    public void onPause() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }

        // Dropping the controller and the flag lets the next view of this fragment start the
        // camera again.
        if (isCameraStarted()) {
            mCameraController = null;
            mCameraStartAttempted = false;
        }
        super.onDestroyView();
    }

    private void setFlashAvailable(boolean flashAvailable) {
        if (!flashAvailable) {
            mFlashAvailable = false;
            mFlashModeButton.setVisibility(View.GONE);
        } else {
            mFlashAvailable = true;
            mFlashModeButton.setVisibility(View.VISIBLE);
        }
    }

    private void onCameraReady() {
        // Finish initialization of variables that are needed to capture and toggle the camera/flash.
        mCameraController.registerCameraFacingChangedCallback(this::cameraFacingSet);
        mCameraController.registerFlashModeChangedCallback(this::flashModeChanged);

        // The value of mVideoEnabledCurrent might be false even for isVideoEnabledDefault() == true, if
        // the camera doesn't have the HW capabilities to support video capture.
        updateVideoEnabledState();

        // Needs to be called after mCameraController is ready
        createOrientationCatcher();

        // Restore the buttons once the preview has been laid out
        mPreviewView.post(this::restoreButtonState);

        // notify the host that the camera has started
        getFragmentInterface().onCameraStarted();
    }

    // Capture button callbacks
    private void onCaptureClick(View view) {
        // Hide all buttons while capturing
        hideButtons();

        // Capture an image
        mCameraController.captureImage();

        // Flash 'effect', white splash appearing and then disappearing for short time
        View root = requireView();
        // The white overlay appears 100 ms after the click and is removed 50 ms later.
        root.postDelayed(() -> {
            root.setForeground(new ColorDrawable(Color.WHITE));
            root.postDelayed(() -> root.setForeground(null), ANIMATION_FLASH_FAST_MILLIS);
        }, ANIMATION_FLASH_SLOW_MILLIS);
    }

    private boolean onCaptureLongClick(View view) {
        startVideoCapture();
        return true;
    }

    private boolean onCaptureButtonTouch(View view, MotionEvent event) {
        if (mDeviceOrientationCatcher != null) {
            // Orientation updates to the controller are suspended while the finger is down. They
            // are reinstalled on ACTION_UP or ACTION_CANCEL.
            mDeviceOrientationCatcher.setChangedCallback(null);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switchToCapturingUI(view);
                break;
            case MotionEvent.ACTION_UP:
                endVideoCapture();
                switchToIdleUI(view);

                // switchToIdleUI has just made the buttons visible again, so they are hidden again
                // while a capture job is still running.
                if (mCameraController.isJobInProgress()) {
                    hideButtons();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (mDeviceOrientationCatcher != null) {
                    mDeviceOrientationCatcher.setChangedCallback((deviceOrientation) -> mCameraController.setOrientation(deviceOrientation));
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the button still delivers its click and
        // long click.
        return false;
    }

    private void startVideoCapture() {
        if (!mVideoEnabledCurrent) {
            return;
        }

        if (mCameraController.startVideoCapture()) {
            // Start recording indicator
            mRecordingTime.setBase(SystemClock.elapsedRealtime());
            mRecordingTime.start();
        } else {
            Toast.makeText(getContext(), R.string.lbl_video_capture_failed, Toast.LENGTH_SHORT).show();
        }
        // Runs after success or failure so the indicator reflects whether the controller is
        // actually recording.
        updateVideoCaptureUI();
    }

    private void endVideoCapture() {
        if (!mVideoEnabledCurrent) {
            return;
        }

        mRecordingTime.stop();
        mCameraController.endVideoCapture();
    }

    private void onFacingSwitchButtonClicked(View view) {
        mCameraController.switchCameraFacing();
    }

    private void onFlashModeButtonClicked(View view) {
        if (!mFlashAvailable) {
            return;
        }

        // Setting 2 toggles the torch. Any other non-zero setting cycles through the flash modes.
        if (getFragmentInterface().getFlashUiModeSetting() == 2) {
            mCameraController.toggleCameraTorch();
        } else {
            mCameraController.cycleFlashMode();
        }
    }

    private void cameraFacingSet(int lensFacing) {
        mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(lensFacing));
        // Flash availability differs per lens, so it is rechecked after every facing switch.
        setFlashAvailable(mCameraController.isFlashAvailable());
        updateVideoEnabledState();
    }

    private void flashModeChanged(int flashMode) {
        switch (flashMode) {
            case ImageCapture.FLASH_MODE_AUTO:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
                break;
            case ImageCapture.FLASH_MODE_ON:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
                break;
            // Covers FLASH_MODE_OFF and any unlisted mode.
            default:
                // The drawable depends upon the flash mode setting
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(getFragmentInterface().getFlashUiModeSetting() == 2
                        ? R.drawable.ic_flash_torch
                        : R.drawable.ic_flash_off));
                break;
        }
    }

    @Override
    public void onFileSaved(File file, MediaType mediaType) {
        // Hides the recording indicator once the controller no longer reports a video capture.
        updateVideoCaptureUI();

        getFragmentInterface().onCameraResult(file, mediaType);
    }

    @Override
    public void onError(String message) {
        mRecordingTime.stop();
        updateVideoCaptureUI();

        // The detailed description of the failure is not displayed to the user, only logged.
        LOG.error("Error saving capture result. Message: " + message);
        Toast.makeText(getContext(), getString(R.string.camerax_error_saving_capture), Toast.LENGTH_SHORT).show();
        // Brings the buttons back after a failed capture hid them.
        restoreButtonState();
    }

    // Switch the capture button between the idle and the capturing look
    private void switchToIdleUI(View view) {
        animateView(view, R.anim.zoom_in);
        // Replaces the pressed/normal selector with a single drawable. From here on, the look is
        // set only by these touch handlers.
        mCaptureButton.setImageDrawable(mNormalDrawable);

        restoreButtonState();
    }

    private void switchToCapturingUI(View view) {
        animateView(view, R.anim.zoom_out);
        mCaptureButton.setImageDrawable(mPressedDrawable);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }

    private void animateView(View view, int animationId) {
        // Apply zooming animation onto the capture button
        Animation anim = AnimationUtils.loadAnimation(getContext(), animationId);
        view.bringToFront();
        // Keeps the zoomed scale after the animation ends, until the next animation replaces it.
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    private ImageView getFlashImageView() {
        ImageView flash = new ImageView(getContext());
        flash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flash.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return flash;
    }

    private CameraFragmentInterface getFragmentInterface() {
        // Throws if the fragment is detached. Also throws ClassCastException if the host activity
        // does not implement CameraFragmentInterface.
        return (CameraFragmentInterface) requireActivity();
    }
}
