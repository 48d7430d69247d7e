/*
 * Wraps CameraX so that one screen can show a camera preview and, on demand, take a photo, record
 * a video or analyse frames with the lens facing the back or the front. The constructor fetches
 * the process camera provider asynchronously, and once it arrives initCameraUseCases builds every
 * requested use case. Only the preview is bound for the whole lifecycle. Capture, recording and
 * analysis are bound when a job starts, and mCurrentAnalyzer lets only one such job run at a time.
 * Results, lens changes and flash changes go out to listener lists, and ON_DESTROY of the observed
 * lifecycle unbinds everything.
 */
package cz.dorvezo.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CameraX controller class manages operation with camera
 */
@SuppressLint("RestrictedApi")
public class CameraXController implements LifecycleEventObserver {
    /**
     * Bit flags that can be OR-ed together into the useCase constructor argument, e.g.
     * USE_CASE_PREVIEW | USE_CASE_IMAGE_CAPTURE is 3; each value is a distinct power of two so
     * isUseCaseRequested can test them independently.
     */
    public static final int USE_CASE_NONE = 0;
    public static final int USE_CASE_PREVIEW = 1;
    public static final int USE_CASE_IMAGE_CAPTURE = 2;
    public static final int USE_CASE_VIDEO_CAPTURE = 4;
    public static final int USE_CASE_IMAGE_ANALYSIS = 8;

    /**
     * Plain choices rather than flags; the chosen value is only stored in mFlashUIMode and not
     * read by any logic here.
     */
    public static final int FLASH_UI_NONE = 0;
    public static final int FLASH_UI_REGULAR = 1;
    public static final int FLASH_UI_TORCH = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            USE_CASE_NONE,
            USE_CASE_PREVIEW,
            USE_CASE_IMAGE_CAPTURE,
            USE_CASE_VIDEO_CAPTURE,
            USE_CASE_IMAGE_ANALYSIS,
    })
    public @interface UseCase {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = {
            FLASH_UI_NONE,
            FLASH_UI_REGULAR,
            FLASH_UI_TORCH,
    })
    public @interface FlashUiMode {}

    private static final Log LOG = new Log(CameraXController.class);
    /**
     * Minimum recording time that endVideoCapture enforces by delaying the stop request.
     */
    private static final int MINIMAL_VIDEO_LENGTH = 1000; // in milliseconds
    private LifecycleOwner mLifecycleOwner;
    public ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;
    private ProcessCameraProvider mCameraProvider;
    private CameraSelector mCameraSelector;
    private CameraControl mCameraControl;

    /**
     * Bitmask of requested use cases, fixed at construction; only use cases whose bit is set are
     * ever built.
     */
    private final int mUseCase;
    private PreviewView mPreviewView;
    private Preview mPreviewUseCase;
    private ImageCapture mImageUseCase;
    private VideoCapture mVideoUseCase;
    private ImageAnalysis mImageAnalysisUseCase;
    // Dedicated analysis thread
    private ExecutorService mImageAnalysisExecutor;

    /**
     * Doubles as a single-job lock: USE_CASE_NONE means idle, otherwise it holds the flag of the
     * capture, recording or analysis that currently owns the camera, and every job start and lens
     * switch refuses to run unless it is NONE.
     */
    private int mCurrentAnalyzer = USE_CASE_NONE;

    // Current state of attached cameras facing
    private int mLensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * ImageCapture flash constant; copied into each newly built ImageCapture, so a rebuilt use
     * case keeps the chosen mode.
     */
    private int mFlashMode = ImageCapture.FLASH_MODE_OFF;
    private int mFlashUIMode;
    /**
     * Surface rotation constant applied as target rotation to every use case built afterwards.
     */
    private int mOrientation = Surface.ROTATION_0;

    /**
     * Starts as the full screen pixel size; used as the preview target resolution and, unless it
     * equals 640x480, as the analysis target resolution.
     */
    private Size mPreviewSize;
    /**
     * Screen width over height, used as the crop ratio of image captures; swapped in landscape
     * rotations.
     */
    private Rational mScreenAspectRatio;

    /**
     * SystemClock.elapsedRealtime() in milliseconds at recording start, compared against
     * MINIMAL_VIDEO_LENGTH when stopping.
     */
    private long mVideoRecordingStart;

    private ArrayList<OnCameraResultCallback> mOnCameraResultCallbacks;
    private ArrayList<CameraFacingChangedCallback> mCameraFacingChangedCallbacks;

    // Alerts on each flash mode change
    private ArrayList<FlashModeChangedCallback> mFlashModeChangedCallbacks;

    // Read from the analysis thread, so invocation has to check for null
    private volatile ImageAnalyzeCallback mOnImageAnalysisCallback;

    /**
     * Reported once from the constructor: failure for an unsupported lifecycle owner, no camera,
     * or a provider that fails to load; success after the first use cases are bound.
     */
    public interface OnCameraStartedCallback {
        void onCameraStarted();
        void onCameraFailure();
    }

    public interface OnCameraResultCallback {
        void onFileSaved(@NonNull File capture, MediaType mediaType);
        void onError(String message);
    }

    public interface CameraFacingChangedCallback {
        void cameraFacingSet(int facing);
    }

    /**
     * Receives each analysed frame on the analysis thread; since the analyzer does not close
     * frames it passes here, the implementation must close them or no further frames arrive.
     */
    public interface ImageAnalyzeCallback {
        void analyze(@NonNull ImageProxy imageProxy);
    }

    public interface FlashModeChangedCallback {
        void flashModeChanged(int flashMode);
    }

    /**
     * CameraXController constructor.
     * Offers to use controller in given lifecycleOwner
     * Also accepts preview view to use camera preview
     *
     * @param lifecycleOwner activity or fragment lifecycle owner
     * @param listener listener for on camera started event
     * @param previewView view showing the camera preview, may be null
     * @param useCase select one of the offered use case enum values
     * @param uiFlashMode select one of the offered flash ui enum values
     */
    public CameraXController(@NonNull LifecycleOwner lifecycleOwner,
                             OnCameraStartedCallback listener,
                             PreviewView previewView,
                             @UseCase int useCase,
                             @FlashUiMode int uiFlashMode) {

        Context context;
        mLifecycleOwner = lifecycleOwner;
        mPreviewView = previewView;
        mUseCase = useCase;
        mOnCameraResultCallbacks = new ArrayList<>();
        mCameraFacingChangedCallbacks = new ArrayList<>();
        mFlashModeChangedCallbacks = new ArrayList<>();

        // Only Fragment and Activity owners are accepted, because a Context is needed for the
        // provider and the main executor; for a Fragment the observer is attached to its view
        // lifecycle, so ON_DESTROY arrives when the view is destroyed, while binding still uses
        // the Fragment itself.
        if (mLifecycleOwner instanceof Fragment) {
            Fragment lifecycleOwnerFragment = (Fragment) mLifecycleOwner;
            context = lifecycleOwnerFragment.getContext();
            lifecycleOwnerFragment.getViewLifecycleOwner().getLifecycle().addObserver(this);
        } else if (mLifecycleOwner instanceof Activity) {
            Activity lifecycleOwnerActivity = (Activity) mLifecycleOwner;
            context = lifecycleOwnerActivity.getBaseContext();
            mLifecycleOwner.getLifecycle().addObserver(this);
        } else {
            // Constructing with any other owner reports failure and leaves the provider unset, so
            // the controller is unusable.
            listener.onCameraFailure();
            LOG.fail("Wrong type of lifecycleOwner.");
            return;
        }
        try {
            // The provider is requested first, then the device is checked synchronously through
            // CameraManager so that a device without any back or front camera fails before waiting
            // on the future.
            mCameraProviderFuture = ProcessCameraProvider.getInstance(context);
            if (!isCameraAvailable(CameraSelector.LENS_FACING_BACK) && !isCameraAvailable(CameraSelector.LENS_FACING_FRONT)) {
                listener.onCameraFailure();
                return;
            }
        } catch (IllegalStateException exception) {
            LOG.error(exception.getMessage());
            listener.onCameraFailure();
            return;
        }
        // Runs on the main thread once the provider is ready; all later binding and unbinding
        // assumes this thread and a non-null mCameraProvider.
        mCameraProviderFuture.addListener(() -> {
            try {
                mCameraProvider = mCameraProviderFuture.get();
                // Preview size and aspect ratio start from the screen's pixel metrics, e.g.
                // 1080x2340 gives Size(1080, 2340) and ratio 1080/2340.
                int screenWidth = AndroidUtil.getAndroidMetrics().getMetricsWidthPixels();
                int screenHeight = AndroidUtil.getAndroidMetrics().getMetricsHeightPixels();
                mPreviewSize = new Size(screenWidth, screenHeight);
                mScreenAspectRatio = new Rational(screenWidth, screenHeight);

                mFlashUIMode = uiFlashMode;
                // The back lens is preferred; the front lens is only used when no back lens is
                // reported.
                if (isCameraAvailable(CameraSelector.LENS_FACING_BACK)) {
                    mLensFacing = CameraSelector.LENS_FACING_BACK;
                } else if (isCameraAvailable(CameraSelector.LENS_FACING_FRONT)) {
                    mLensFacing = CameraSelector.LENS_FACING_FRONT;
                } else {
                    LOG.fail("There is no possible camera facing to choose from! Cannot initialize camera.");
                    listener.onCameraFailure();
                    return;
                }
                // Builds and binds the use cases for the chosen lens before the listener hears of
                // success, so the caller can capture right away.
                initCameraUseCases();
                listener.onCameraStarted();
            } catch (ExecutionException | InterruptedException e) {
                listener.onCameraFailure();
                LOG.error(e.getMessage());
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Same as the main constructor without a preview view, so no preview use case is ever built
     * even if USE_CASE_PREVIEW is requested.
     */
    public CameraXController(@NonNull LifecycleOwner lifecycleOwner,
                             OnCameraStartedCallback listener,
                             @UseCase int useCase,
                             @FlashUiMode int uiFlashMode) {
        this(lifecycleOwner, listener, null, useCase, uiFlashMode);
    }

    /**
     * Needs the provider to be loaded already, because initCameraUseCases unbinds everything and
     * binds again with mCameraProvider.
     */
    public void setPreviewSize(Size previewSize) {
        mPreviewSize = previewSize;
        // Camera has to be re-inited to use new preview size
        initCameraUseCases();
    }


    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Every other lifecycle event is ignored; binding through bindToLifecycle already follows
        // start and stop.
        if (event == Lifecycle.Event.ON_DESTROY) {
            destroyCameraController();
        }
    }

    /**
     * @return returns true when camera with current camera facing has flash unit available.
     */
    public boolean isFlashAvailable() {
        // mCameraSelector is only set by initCameraUseCases, so this reports false until the
        // provider has loaded and use cases were built.
        if (mCameraSelector == null) {
            return false;
        }
        // Asks the camera chosen by the current lens facing, so the answer can change after
        // switchCameraFacing.
        return mCameraProvider.getCameraInfo(mCameraSelector).hasFlashUnit();
    }

    /**
     * @param lensFacing is flag which is going to be checked for capabilities
     * @return returns true when camera with given lensFacing is available on device.
     * Available flags are: LENS_FACING_FRONT and LENS_FACING_BACK
     */
    public static boolean isCameraAvailable(int lensFacing) {
        // the device's cameras (CameraSelector's lens facings are camera2's), without waiting for CameraX on this thread
        CameraManager manager = AndroidUtil.getContext().getSystemService(CameraManager.class);
        try {
            // Returns at the first camera whose LENS_FACING matches; cameras without that
            // characteristic are skipped.
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    return true;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            // A camera that cannot be queried ends the search, and the method then reports the
            // facing as unavailable.
            LOG.error(e.getMessage());
        }
        return false;
    }

    /**
     * @return important thing is that it will return null when camera is not enabled
     */
    public LiveData<Integer> getTorchState() {
        // Null rather than an empty LiveData so callers can tell that the camera is not yet set
        // up.
        if (mCameraSelector == null) {
            return null;
        }
        return mCameraProvider.getCameraInfo(mCameraSelector).getTorchState();
    }

    static File getTempOutputFile(MediaType mediaType) {
        // UNKNOWN is only logged; the file is still created, with the .mp4 extension because only
        // IMAGE selects .jpg.
        if (mediaType == MediaType.UNKNOWN) {
            LOG.bug("None type passed to getTempOutputFile");
        }
        Instant now = Instant.now();
        String fileName = CameraFileNameFormatter.getCapturedImageName(now);
        String fileExtension = mediaType == MediaType.IMAGE ? ".jpg" : ".mp4";

        File temp;
        try {
            // File.createTempFile puts the file in the default temporary directory and appends a
            // unique suffix to the name, so repeated captures with the same name never collide.
            temp = File.createTempFile(fileName, fileExtension);
        } catch (IOException e) {
            LOG.fail(e.getMessage());
            // Null signals failure; both capture paths check for it and abort before binding
            // anything.
            return null;
        }

         return temp;
    }

    /**
     * Rotation comes from mOrientation at build time, so a preview built earlier keeps its old
     * rotation.
     */
    private Preview setupPreviewUseCase(@NonNull Size previewSize) {
        return new Preview.Builder()
                .setTargetName("Preview")
                .setTargetResolution(previewSize)
                .setTargetRotation(mOrientation)
                .build();
    }

    /**
     * Minimize-latency mode with the current flash mode and rotation; the result is never bound
     * here, callers bind it on demand.
     */
    private ImageCapture setupImageUseCase() {
        ImageCapture.Builder builder = new ImageCapture.Builder()
                .setTargetName("ImageCapture")
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setFlashMode(mFlashMode)
                .setTargetRotation(mOrientation);

        ImageCapture imageCaptureUseCase = builder.build();

        // In landscape rotations the screen ratio is swapped, e.g. a 1080/2340 screen ratio
        // becomes 2340/1080 under ROTATION_90, so the crop matches the rotated frame.
        if (mOrientation == Surface.ROTATION_90 || mOrientation == Surface.ROTATION_270) {
            imageCaptureUseCase.setCropAspectRatio(new Rational(mScreenAspectRatio.getDenominator(), mScreenAspectRatio.getNumerator()));
        } else {
            imageCaptureUseCase.setCropAspectRatio(mScreenAspectRatio);
        }

        return imageCaptureUseCase;
    }

    private VideoCapture setupVideoUseCase() {
        VideoCapture.Builder builder = new VideoCapture.Builder()
                .setTargetRotation(mOrientation);

        return builder.build();
    }

    @SuppressLint("UnsafeOptInUsageError")
    private ImageAnalysis setupImageAnalysisUseCase() {
        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        // With KEEP_ONLY_LATEST, frames arriving while the analyzer is busy are dropped and only
        // the newest is delivered next.
        builder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        // Only set target resolution when it differs from the default 640x480
        if (!mPreviewSize.equals(new Size(640,480))) {
            builder.setTargetResolution(mPreviewSize);
        }
        ImageAnalysis imageAnalysis = builder.build();
        // A fresh single-thread executor per build, because destroyCameraController shuts the
        // previous one down before use cases are rebuilt.
        mImageAnalysisExecutor = Executors.newSingleThreadExecutor();
        imageAnalysis.setAnalyzer(mImageAnalysisExecutor, image -> {
            // The callback field is volatile and read once per branch here, so clearing it from
            // the main thread takes effect for the next frame.
            if (mOnImageAnalysisCallback != null) {
                mOnImageAnalysisCallback.analyze(image);
            } else {
                // With no callback the frame must still be closed, otherwise CameraX stops
                // delivering frames to this analyzer.
                image.close();
            }
        });
        return imageAnalysis;
    }

    /**
     * Only the preview use case stays bound permanently, the others are bound on demand.
     */
    private void initCameraUseCases() {
        // Unbind last use cases
        destroyCameraController();

        // Collects only the use cases that stay bound permanently, which is at most the preview.
        List<androidx.camera.core.UseCase> useCases = new ArrayList<>();

        // A new selector for the current lens facing; every later bind and camera info query goes
        // through it.
        mCameraSelector = new CameraSelector.Builder()
                .requireLensFacing(mLensFacing)
                .build();

        // Preview is built only when both requested and given a view to show it in.
        if (isUseCaseRequested(USE_CASE_PREVIEW) && mPreviewView != null) {
            mPreviewUseCase = setupPreviewUseCase(mPreviewSize);
            useCases.add(mPreviewUseCase);
        }

        // destroyCameraController above has already reset an analysis job to NONE, so
        // startImageAnalysis can bind the new analysis use case when a callback was left set.
        if (isUseCaseRequested(USE_CASE_IMAGE_ANALYSIS)) {
            mImageAnalysisUseCase = setupImageAnalysisUseCase();
            if (mOnImageAnalysisCallback != null) {
                // Analysis callback is already set, so bind the new analysis use case
                startImageAnalysis();
            }
        }

        // Built but left unbound; captureImage binds it when a photo is taken.
        if (isUseCaseRequested(USE_CASE_IMAGE_CAPTURE)) {
            mImageUseCase = setupImageUseCase();
        }

        if (isUseCaseRequested(USE_CASE_VIDEO_CAPTURE)) {
            mVideoUseCase = setupVideoUseCase();
            // A trial bind checks whether this camera accepts video capture; on failure the field
            // is nulled, which is what hasVideoCaptureCapabilities reports, and on success it is
            // unbound again until recording starts.
            if (!bindUseCase(mVideoUseCase)) {
                LOG.bug("Controller does not have video capture capabilities");
                mVideoUseCase = null;
            } else {
                unbindUseCase(mVideoUseCase);
            }
        }

        // Binding an empty list when no preview is requested still yields the Camera whose
        // CameraControl drives the torch.
        Camera camera = mCameraProvider.bindToLifecycle(
                mLifecycleOwner, mCameraSelector, useCases.toArray(new androidx.camera.core.UseCase[0]));
        mCameraControl = camera.getCameraControl();

        // The surface provider is attached after binding, with the same condition as the build
        // step so mPreviewUseCase is never null here.
        if (isUseCaseRequested(USE_CASE_PREVIEW) && mPreviewView != null) {
            mPreviewUseCase.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        }
    }

    /**
     * Tries to bind targetUseCase and returns whether binding was successful
     * @param targetUseCase is use case which is usually set in variable (e.g. image capture, video capture...)
     */
    private boolean bindUseCase(@NonNull androidx.camera.core.UseCase targetUseCase) {
        // IllegalArgumentException is caught here, which is how bindToLifecycle reports that the
        // camera cannot take this use case or combination; the failure is turned into false.
        try {
            mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, targetUseCase);
        } catch (IllegalArgumentException exception) {
            LOG.bug("Exception was thrown when binding camera usecase: " + exception.getMessage());
            return false;
        }
        return true;
    }

    private void unbindUseCase(@NonNull androidx.camera.core.UseCase targetUseCase) {
        mCameraProvider.unbind(targetUseCase);
    }

    /**
     * Function captures image in current camera facing
     */
    void captureImage() {
        // mImageUseCase is null when image capture was not requested or before the provider
        // finished loading.
        if (! isUseCaseRequested(USE_CASE_IMAGE_CAPTURE) || mImageUseCase == null) {
            LOG.error("Cannot capture image if image capture is not enabled!");
            return;
        }

        // Another job owns the camera, so the request is dropped silently.
        if (mCurrentAnalyzer != USE_CASE_NONE) {
            return;
        }

        File photoFile = getTempOutputFile(MediaType.IMAGE);
        if (photoFile == null) {
            LOG.fail("Image capture temporary file was null!");
            return;
        }

        // setOrientation may already have bound it, so it is only bound when not bound yet.
        if (!mCameraProvider.isBound(mImageUseCase) && ! bindUseCase(mImageUseCase)) {
            return;
        }

        // Taken before takePicture so that rotation changes and other jobs leave the capture alone
        // until a callback releases it.
        mCurrentAnalyzer = USE_CASE_IMAGE_CAPTURE;

        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Front-camera photos are marked as horizontally mirrored only in portrait rotations;
        // landscape captures are saved without mirroring.
        if (mOrientation == Surface.ROTATION_0 || mOrientation == Surface.ROTATION_180) {
            metadata.setReversedHorizontal(mLensFacing == CameraSelector.LENS_FACING_FRONT);
        }

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                .setMetadata(metadata).build();

        // Both callbacks run on the main thread and follow the same order: unbind, rebuild
        // unbound, release the lock, then notify listeners, so a listener may start a new job
        // immediately.
        mImageUseCase.takePicture(outputFileOptions, CameraXExecutors.mainThreadExecutor(), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                unbindUseCase(mImageUseCase);
                mImageUseCase = setupImageUseCase(); // takes a rotation that changed while capturing
                mCurrentAnalyzer = USE_CASE_NONE;
                invokeOnCaptureSuccess(photoFile, MediaType.IMAGE);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                unbindUseCase(mImageUseCase);
                mImageUseCase = setupImageUseCase(); // takes a rotation that changed while capturing
                mCurrentAnalyzer = USE_CASE_NONE;
                final String message;
                // Listeners always get a non-null message even when the exception carries none.
                if (exception.getMessage() == null) {
                    message = "Unknown exception in CameraX occurred while executing imageSave";
                } else {
                    message = exception.getMessage();
                }
                invokeOnCaptureError(message);
            }
        });
    }

    /**
     * Function starts video capture in current camera facing
     * @return returns if capturing started
     */
    boolean startVideoCapture() {
        if (!isUseCaseRequested(USE_CASE_VIDEO_CAPTURE)) {
            LOG.error("Cannot capture video if video capture is not enabled!");
            return false;
        }

        // Returns false instead of logging because being busy is an expected state, e.g. while a
        // photo is still being saved.
        if (mCurrentAnalyzer != USE_CASE_NONE) {
            return false;
        }

        // Covers the case where the trial bind in initCameraUseCases failed and left mVideoUseCase
        // null.
        if (!hasVideoCaptureCapabilities()) {
            LOG.warning("Trying to start video capture, but controller does not have video capture capabilities.");
            return false;
        }

        File videoFile = getTempOutputFile(MediaType.VIDEO);
        if (videoFile == null) {
            LOG.fail("Video capture temp file was null!");
            return false;
        }

        // setOrientation may already have bound it, so it is only bound when not bound yet.
        if (!mCameraProvider.isBound(mVideoUseCase) && !bindUseCase(mVideoUseCase)) {
            return false;
        }

        mCurrentAnalyzer = USE_CASE_VIDEO_CAPTURE;

        VideoCapture.Metadata metadata = new VideoCapture.Metadata();

        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(videoFile)
                .setMetadata(metadata).build();

        // Callbacks arrive on the main thread after stopRecording or on error, and release the
        // lock just like the image path.
        mVideoUseCase.startRecording(outputFileOptions, CameraXExecutors.mainThreadExecutor(), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                unbindUseCase(mVideoUseCase);
                mVideoUseCase = setupVideoUseCase(); // takes a rotation that changed while recording
                mCurrentAnalyzer = USE_CASE_NONE;
                invokeOnCaptureSuccess(videoFile, MediaType.VIDEO);
            }

            @Override
            public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {
                unbindUseCase(mVideoUseCase);
                mVideoUseCase = setupVideoUseCase(); // takes a rotation that changed while recording
                mCurrentAnalyzer = USE_CASE_NONE;
                invokeOnCaptureError(message);
            }
        });
        // Stamped after recording has been requested; endVideoCapture measures from here.
        mVideoRecordingStart = SystemClock.elapsedRealtime();
        return true;
    }

    void endVideoCapture() {
        // Does nothing unless a recording is the current job, so repeated or stray calls are
        // harmless.
        if (mCurrentAnalyzer == USE_CASE_VIDEO_CAPTURE && mVideoUseCase != null) {
            long recordingDuration = SystemClock.elapsedRealtime() - mVideoRecordingStart;
            // Short recordings are stopped later rather than now, e.g. a stop request 400 ms after
            // start posts stopRecording with a 600 ms delay, giving at least 1000 ms of video.
            if (recordingDuration < MINIMAL_VIDEO_LENGTH) {
                AndroidUtil.handler.postDelayed(() -> mVideoUseCase.stopRecording(), MINIMAL_VIDEO_LENGTH - recordingDuration);
            } else {
                mVideoUseCase.stopRecording();
            }
        }
    }

    /**
     * Starts frames analysis process.
     * Call 'clearOnImageAnalysisCallback' when the analysis is switched off.
     * @return true if analysis was started
     */
    public boolean startImageAnalysis() {
        // Analysis does not unbind itself; the job lasts until stopImageAnalysis releases the
        // lock.
        if (!isUseCaseRequested(USE_CASE_IMAGE_ANALYSIS)) {
            LOG.error("Can't start frames analysis due to is not enabled!");
            return false;
        }
        if (mCurrentAnalyzer != USE_CASE_NONE) {
            return false;
        }
        // Binding alongside the permanently bound preview; a false result leaves the lock
        // untouched.
        if (!mCameraProvider.isBound(mImageAnalysisUseCase) && !bindUseCase(mImageAnalysisUseCase)) {
            return false;
        }
        mCurrentAnalyzer = USE_CASE_IMAGE_ANALYSIS;
        return true;
    }

    /**
     * Stops frames analysis process
     */
    public void stopImageAnalysis() {
        // Unbinds unconditionally, but only releases the lock when analysis held it, so a running
        // capture or recording keeps the camera.
        unbindUseCase(mImageAnalysisUseCase);
        if (mCurrentAnalyzer == USE_CASE_IMAGE_ANALYSIS) {
            mCurrentAnalyzer = USE_CASE_NONE;
        }
    }

    /**
     * Function that handles orientation of device in relation to that required use cases are modified
     */
    public void setOrientation(int cameraXOrientation) {
        // Repeated calls with the same rotation do no work, so callers may forward every
        // orientation event.
        if (cameraXOrientation == mOrientation) {
            return;
        }
        LOG.info("Device orientation changed to: " + cameraXOrientation);
        mOrientation = cameraXOrientation;

        // Try to set correct rotation of image capture use case
        if (isUseCaseRequested(USE_CASE_IMAGE_CAPTURE) && mImageUseCase != null
                && mCurrentAnalyzer != USE_CASE_IMAGE_CAPTURE) {
            // Idle capture use cases are rebuilt with the new rotation and bound immediately, so
            // after a rotation image capture stays bound until a photo is taken; a use case in the
            // middle of a job is skipped and rebuilt by its own callback.
            mCameraProvider.unbind(mImageUseCase);
            mImageUseCase = setupImageUseCase();
            mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mImageUseCase);
        }

        // Same rebuild for video, skipped while recording.
        if (isUseCaseRequested(USE_CASE_VIDEO_CAPTURE) && mVideoUseCase != null
                && mCurrentAnalyzer != USE_CASE_VIDEO_CAPTURE) {
            mCameraProvider.unbind(mVideoUseCase);
            mVideoUseCase = setupVideoUseCase();
            mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mVideoUseCase);
        }
    }

    /**
     * At the moment function destroys current camera provider and that includes also camera executor
     */
    public void destroyCameraController() {

        // Analysis is stopped first so its lock is released and a following initCameraUseCases can
        // restart it.
        if (mCurrentAnalyzer == USE_CASE_IMAGE_ANALYSIS) {
            stopImageAnalysis();
        }

        // A capture or recording in progress is only logged; unbinding still goes ahead.
        if (mCurrentAnalyzer != USE_CASE_NONE) {
            LOG.fail("Trying to destroy camera while it is occupied!");
        }

        // Null while the provider future has not completed, e.g. when the lifecycle ends before
        // the camera loads.
        if (mCameraProvider != null) {
            mCameraProvider.unbindAll();
        }

        // The executor is not recreated here; only setupImageAnalysisUseCase creates a new one.
        if (mImageAnalysisExecutor != null) {
            mImageAnalysisExecutor.shutdown();
        }
    }

    /**
     * Function that switches camera facing either from front to back or back to front if both are available
     */
    public void switchCameraFacing() {
        // Switching rebinds everything, so it is refused while any job holds the camera.
        if (mCurrentAnalyzer != USE_CASE_NONE) {
            LOG.error("Trying to switch camera facing while it is occupied!");
            return;
        }

        // Anything other than front is treated as back, so the target is always the opposite side.
        int newLensFacingTarget = mLensFacing == CameraSelector.LENS_FACING_FRONT ?
                CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;

        // Without a camera on the other side the current lens and use cases stay unchanged and no
        // callback fires.
        if (!isCameraAvailable(newLensFacingTarget)) {
            return;
        }
        mLensFacing = newLensFacingTarget;

        // Use cases have to be rebound with the new lens facing
        initCameraUseCases();

        invokeCameraFacingChanged();
    }

    public void setFlashMode(int flashMode) {

        // Without a flash unit the mode stays unchanged and no callback fires, so the UI keeps
        // showing the previous mode.
        if (!isFlashAvailable()) {
            return;
        }

        if (flashMode == mFlashMode) {
            return;
        }
        mFlashMode = flashMode;
        // The live ImageCapture is updated in place; future rebuilds pick the mode up from
        // mFlashMode.
        if (mImageUseCase != null) {
            mImageUseCase.setFlashMode(mFlashMode);
        }
        invokeFlashModeChanged();
    }

    public int getFlashMode() {
        return mFlashMode;
    }

    public boolean isCapturingVideo() {
        return mCurrentAnalyzer == USE_CASE_VIDEO_CAPTURE;
    }

    public boolean isJobInProgress() {
        return mCurrentAnalyzer != USE_CASE_NONE;
    }

    public int getCameraFacing() {
        return mLensFacing;
    }

    public boolean hasVideoCaptureCapabilities() {
        return mVideoUseCase != null;
    }

    public void cycleFlashMode() {
        // Cycles OFF to AUTO to ON to OFF; any other stored value matches no case and is left
        // unchanged.
        final int value = mFlashMode;

        switch (value) {
            case ImageCapture.FLASH_MODE_OFF:
                setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                break;
            case ImageCapture.FLASH_MODE_ON:
                setFlashMode(ImageCapture.FLASH_MODE_OFF);
                break;
            case ImageCapture.FLASH_MODE_AUTO:
                setFlashMode(ImageCapture.FLASH_MODE_ON);
                break;
        }
    }

    public void toggleCameraTorch() {
        LiveData<Integer> currentState = getTorchState();
        // Needs a flash unit, a bound camera control and a torch state, all of which exist only
        // after initCameraUseCases.
        if (isFlashAvailable() && mCameraControl != null && currentState != null) {
            // Turns the torch on when it is currently off and off in any other state.
            mCameraControl.enableTorch(currentState.getValue() == TorchState.OFF);
        }
    }

    boolean isUseCaseRequested(@UseCase int request) {
        // All bits of request must be set, e.g. mUseCase 3 with request 2 gives 3 & 2 = 2, true,
        // while request 4 gives 0, false; USE_CASE_NONE always yields true.
        return (mUseCase & request) == request;
    }

    public void registerCameraFacingChangedCallback(CameraFacingChangedCallback callback) {
        mCameraFacingChangedCallbacks.add(callback);
    }

    public void unregisterCameraFacingChangedCallback(CameraFacingChangedCallback callback) {
        mCameraFacingChangedCallbacks.remove(callback);
    }

    /**
     * Frames already flowing start reaching the callback at once; to bind analysis call
     * startImageAnalysis, or rely on initCameraUseCases starting it when this is set.
     */
    public void setImageAnalysisCallback(ImageAnalyzeCallback callback) {
        mOnImageAnalysisCallback = callback;
    }

    /**
     * Frames keep arriving while analysis stays bound, but the analyzer then closes them unread.
     */
    public void clearOnImageAnalysisCallback() {
        mOnImageAnalysisCallback = null;
    }

    public void registerOnResultSavedCallback(OnCameraResultCallback callback) {
        mOnCameraResultCallbacks.add(callback);
    }

    public void unregisterOnResultSavedCallback(OnCameraResultCallback callback) {
        mOnCameraResultCallbacks.remove(callback);
    }

    public void registerFlashModeChangedCallback(FlashModeChangedCallback callback) {
        mFlashModeChangedCallbacks.add(callback);
    }

    public void unregisterFlashModeChangedCallback(FlashModeChangedCallback callback) {
        mFlashModeChangedCallbacks.remove(callback);
    }

    /**
     * Listeners are called in registration order on the thread of the capture callback, which is
     * the main thread.
     */
    private void invokeOnCaptureSuccess(@NonNull File capture, MediaType mediaType) {
        for (OnCameraResultCallback callback : mOnCameraResultCallbacks) {
            callback.onFileSaved(capture, mediaType);
        }
    }

    private void invokeOnCaptureError(String error) {
        for (OnCameraResultCallback callback : mOnCameraResultCallbacks) {
            callback.onError(error);
        }
    }

    /**
     * Sends the new lens facing after the use cases are rebound for it.
     */
    private void invokeCameraFacingChanged() {
        for (CameraFacingChangedCallback callback : mCameraFacingChangedCallbacks) {
            callback.cameraFacingSet(mLensFacing);
        }
    }

    /**
     * Sends the mode already stored in mFlashMode.
     */
    private void invokeFlashModeChanged() {
        for (FlashModeChangedCallback callback : mFlashModeChangedCallbacks) {
            callback.flashModeChanged(mFlashMode);
        }
    }
}
