/*
 * Captures from a camera2 camera through WebRTC's capturer and sends every captured frame both to
 * the preview callback and to the encoder. start() reuses the capturer while the camera id stays
 * the same and recreates it for a different id, then starts the encoder and the capture. stop()
 * ends the capture and the encoder but keeps the capturer. deInit() also disposes the capturer and
 * the texture helper.
 */
package cz.dorvezo.libsoftphone.internal.video.providers;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.VideoCallConfig;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

/**
 * Video from a camera (camera2, through WebRTC's capturer): the frames go to the preview and to the encoder.
 */
public class CameraDataProvider extends OutgoingVideoDataProvider implements CapturerObserver {
    private static final Log LOG = new Log(CameraDataProvider.class);

    /**
     * Created once per provider, with its own capture thread sharing the given EGL context, and
     * disposed only in deInit().
     */
    private final SurfaceTextureHelper mTextureHelper;
    private CameraVideoCapturer mCapturer;
    private CameraInfo mCameraInfo;
    /**
     * True between startCapture() and the next stop(); isRunning() reports it.
     */
    private boolean mCapturing = false;

    /**
     * The camera events are only logged; none of them stops capture or changes state.
     */
    private final CameraVideoCapturer.CameraEventsHandler mCameraEvents = new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(String error) {
            LOG.error("Camera error: %s", error);
        }

        @Override
        public void onCameraDisconnected() {
            LOG.warning("Camera disconnected");
        }

        @Override
        public void onCameraFreezed(String error) {
            LOG.warning("Camera frozen: %s", error);
        }

        @Override
        public void onCameraOpening(String cameraName) {
            LOG.info("Opening camera %s", cameraName);
        }

        @Override
        public void onFirstFrameAvailable() {
            LOG.info("First camera frame available");
        }

        @Override
        public void onCameraClosed() {
            LOG.info("Camera closed");
        }
    };

    CameraDataProvider(EglBase.Context context, OnDataReadyCallback callback) {
        super(context, callback);
        mTextureHelper = SurfaceTextureHelper.create("CameraCaptureThread", context);
    }

    @Override
    protected boolean canHandleCameraId(String cameraId) {
        return isCamera(cameraId);
    }

    @Override
    public synchronized void start(VideoCallConfig config) {
        stop();
        // mCameraInfo is set together with mCapturer, so non-null info means a capturer exists. A
        // different id disposes that capturer so the next block creates one for the new camera.
        if (mCameraInfo != null && !mCameraInfo.id.equals(config.cameraId)) {
            mCapturer.dispose();
            mCapturer = null;
        }
        if (mCapturer == null) {
            Context context = AndroidUtil.getApplicationContext();
            mCapturer = new Camera2Enumerator(context).createCapturer(config.cameraId, mCameraEvents);
            // Passing this as the observer routes each captured frame to onFrameCaptured().
            mCapturer.initialize(mTextureHelper, context, this);
            mCameraInfo = readCameraInfo(config.cameraId);
        }
        if (!mEncoder.start(config)) {
            LOG.fail("Could not start the encoder for %s", config);
        }
        // the camera sizes are landscape
        mCapturer.startCapture(config.size.getActualHeight(), config.size.getActualWidth(), config.preferredFps);
        mCapturing = true;
    }

    @Override
    public synchronized void stop() {
        if (mCapturing) {
            try {
                // stopCapture() can be interrupted. In that case the interrupt flag is restored
                // and capture is still marked as stopped.
                mCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mCapturing = false;
        }
        mEncoder.stop();
    }

    @Override
    public synchronized void deInit() {
        stop();
        if (mCapturer != null) {
            // The capturer is disposed before the texture helper it was initialized with.
            mCapturer.dispose();
            mCapturer = null;
        }
        mCameraInfo = null;
        mTextureHelper.dispose();
    }

    @Override
    public synchronized boolean isRunning() {
        return mCapturing;
    }

    @Override
    public CameraInfo getCurrentCameraInfo() {
        return mCameraInfo;
    }

    private static CameraInfo readCameraInfo(String cameraId) {
        CameraManager cameraManager = AndroidUtil.getSystemService(CameraManager.class);
        try {
            return getCameraInfo(cameraId, cameraManager.getCameraCharacteristics(cameraId));
        } catch (CameraAccessException e) {
            LOG.error(e);
            // On an access failure the camera info still carries the id, with an unknown position.
            return new CameraInfo(cameraId, CameraInfo.Position.Unknown);
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        LOG.info("Capturer started: %b", success);
    }

    @Override
    public void onCapturerStopped() {
        LOG.info("Capturer stopped");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // The preview gets the frame first; encode() takes its own reference, so this method keeps
        // none past the call.
        mCallback.onFrame(frame);
        mEncoder.encode(frame);
    }
}
