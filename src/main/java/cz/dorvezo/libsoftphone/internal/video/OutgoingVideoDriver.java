/*
 * Connects native video-call code to the Android capture and encode pipeline for outgoing video.
 * Native code calls start, stop and deInit, and start creates or reuses an
 * OutgoingVideoDataProvider for the requested camera. That provider calls back here with encoded
 * buffers, output format changes and raw frames. Encoded data goes back to native through
 * gotDataNative, while frames go to a ViewsRepository that draws them on the registered preview
 * views. Clearing the preview is posted to AndroidUtil.handler after a delay, and start cancels
 * any pending clear so it cannot blank a restarted preview.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodec;
import android.media.MediaFormat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.providers.BlackCameraDataProvider;
import cz.dorvezo.libsoftphone.internal.video.providers.OutgoingVideoDataProvider;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

public class OutgoingVideoDriver
        implements OutgoingVideoDataProvider.OnDataReadyCallback {
    private static final Log LOG = new Log(OutgoingVideoDriver.class);

    /**
     * Set by start and cleared by deInit. stop keeps it, so a later start for a camera it can
     * handle reuses it.
     */
    private OutgoingVideoDataProvider mDataProvider;
    private ViewsRepository mViewsRepository;

    private EglBase mRootContext;
    /**
     * Running total of encoded bytes, added to on every buffer and never reset in this class, so
     * deInit logs the total across all starts.
     */
    private int mBytes = 0;
    /**
     * Unknown means mirroring has not yet been applied; onFrame takes it as the signal to read the
     * real camera position.
     */
    private CameraInfo.Position mCameraPosition = CameraInfo.Position.Unknown;
    private boolean mEnableExtendedVideoDebug = false;

    /**
     * A single instance is kept so that removeCallbacks in start cancels exactly the runnable that
     * was posted.
     */
    private final Runnable mClearPreviewMessage = () -> {
        if (mViewsRepository != null) {
            mViewsRepository.clearImage();
        } else {
            LOG.debug("Preview renderer null");
        }
    };

    @JNI
    public OutgoingVideoDriver() {
    }

    @JNI
    public void start(VideoCallConfig config) {
        LOG.info("Start");
        AndroidUtil.handler.removeCallbacks(mClearPreviewMessage);

        mEnableExtendedVideoDebug = isExtendedVideoDebugEnabled();

        // canHandleCameraId decides whether the current provider can serve the new camera. If it
        // cannot, the provider is stopped and deinitialized before a new one is built.
        if (mDataProvider != null && !OutgoingVideoDataProvider.canHandleCameraId(mDataProvider, config.cameraId)) {
            LOG.info("Current data provider cannot handle camera: " + config.cameraId + " initializing new one.");
            mDataProvider.stop();
            mDataProvider.deInit();
            mDataProvider = null;
        }

        if (mDataProvider == null) {
            LOG.info("Initializing data provider for camera: " + config.cameraId);

            // The context is fetched once and kept across restarts until deInit, which clears it
            // and calls VideoContextHolder.decrementRef.
            if (mRootContext == null) {
                mRootContext = VideoContextHolder.getContext();
            }
            if (mViewsRepository == null) {
                mViewsRepository = new ViewsRepository();
            }

            // Runs for every new provider, so preview views queued before this point are
            // initialized with the EGL context now.
            mViewsRepository.initialize(mRootContext.getEglBaseContext());

            mDataProvider = OutgoingVideoDataProvider.getInstanceForCamera(config.cameraId, mRootContext.getEglBaseContext(), this);
            // A BlackCameraDataProvider gets the same delayed preview clear that stop schedules.
            if (mDataProvider instanceof BlackCameraDataProvider) {
                postClearPreviewMessage();
            }
        }

        if (mDataProvider == null) {
            LOG.fail("Failed to initialize a suitable data provider for camera: " + config.cameraId);
            return;
        }

        // Resetting here makes the first frame from the camera recompute mirroring, for example
        // after switching from the back to the front camera.
        mCameraPosition = CameraInfo.Position.Unknown;
        mDataProvider.start(config);
    }

    @JNI
    native boolean isExtendedVideoDebugEnabled();

    @JNI
    public void stop() {
        LOG.info("Stop");
        if (mDataProvider != null) {
            mDataProvider.stop();
        }

        // clear the preview after a short delay
        postClearPreviewMessage();
    }

    /**
     * Each call queues the same runnable again with a 200 ms delay, and every queued copy only
     * clears the image.
     */
    public void postClearPreviewMessage() {
        AndroidUtil.handler.postDelayed(mClearPreviewMessage, 200);
    }

    /**
     * Tears down the provider, then the views, then the EGL context reference. Each field is
     * nulled, so a repeated deInit does nothing more and a later start rebuilds everything.
     */
    @JNI
    public void deInit() {
        LOG.info("DeInit, encoded %d bytes", mBytes);
        if (mDataProvider != null) {
            mDataProvider.deInit();
            mDataProvider = null;
        }
        if (mViewsRepository != null) {
            mViewsRepository.release();
            mViewsRepository = null;
        }
        if (mRootContext != null) {
            mRootContext = null;
            VideoContextHolder.decrementRef();
        }
    }

    @Override
    public void gotEncodedBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mEnableExtendedVideoDebug) {
            // Flags are tested in this order, so a buffer carrying both the codec-config and
            // key-frame flags is logged as codec config.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                LOG.debug("OUTGOING_BUFFERS: Codec Config with size: " + info.size + "b, " + (info.size / 1000.0) + "kB");
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                LOG.debug("OUTGOING_BUFFERS: Key frame with size: " + info.size + "b, " + (info.size / 1000.0) + "kB");
            } else {
                LOG.debug("OUTGOING_BUFFERS: Normal frame with size: " + info.size + "b, " + (info.size / 1000.0) + "kB");
            }
        }

        // Counted whether or not extended debug logging is on.
        mBytes += info.size;
        gotDataNative(data, info);
    }

    @Override
    public void outputFormatChanged(MediaFormat format) {
        outputFormatChangedNative(format);
    }

    /**
     * Front cameras get a mirrored preview; every other position, including Unknown, is drawn
     * unmirrored. If the provider still reports Unknown, onFrame repeats this on the next frame.
     */
    private void updateMirroringSettings() {
        LOG.debug("Updating mirroring settings");
        mCameraPosition = this.getCurrentCameraInfoInternal().position;
        mViewsRepository.setMirroring(mCameraPosition == CameraInfo.Position.Front);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (mCameraPosition == CameraInfo.Position.Unknown) {
            updateMirroringSettings();
        }

        if (mViewsRepository != null) {
            mViewsRepository.onFrame(frame);
        }
    }

    @JNI
    public void addPreview(OutgoingVideoCallView videoPlayer) {

        if (mViewsRepository != null) {
            mViewsRepository.addView(videoPlayer);
        }

        // initScalerParams runs even when no repository exists yet, in which case the view is not
        // registered at all.
        videoPlayer.initScalerParams();
    }

    @JNI
    public void removePreview(OutgoingVideoCallView previewView) {
        if (mViewsRepository != null) {
            mViewsRepository.removeView(previewView);
        }
    }

    @JNI
    public boolean isRunning() {
        // False before the first start and after deInit; otherwise it reports the provider's own
        // running state.
        if (mDataProvider == null) {
            return false;
        } else {
            return mDataProvider.isRunning();
        }
    }

    @JNI
    public native void gotDataNative(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);

    @JNI
    public native void outputFormatChangedNative(MediaFormat outputFormat);

    @JNI
    public CameraInfo getCurrentCameraInfoInternal() {
        if (mDataProvider == null) {
            return null;
        } else {
            return mDataProvider.getCurrentCameraInfo();
        }
    }

    /**
     * Returns null when the camera service is unavailable or any camera's characteristics cannot
     * be read. Cameras with null capabilities or without BACKWARD_COMPATIBLE are left out, and the
     * set drops CameraInfo entries that compare equal.
     */
    @JNI
    public Set<CameraInfo> enumerateCamerasInternal() {
        CameraManager cameraManager = (CameraManager) AndroidUtil.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return null;
        }
        HashSet<CameraInfo> ret = new HashSet<>();
        try {
            Camera2Enumerator cameraEnumerator = new Camera2Enumerator(AndroidUtil.getApplicationContext());
            for (String deviceName : cameraEnumerator.getDeviceNames()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(deviceName);

                //ignore depth sensing cameras
                int[] caps = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (caps == null) {
                    LOG.info("Ignoring camera %s with null capabilities", deviceName);
                } else if (!CollectionUtil.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                    LOG.info("Ignoring non-backward compatible camera %s (might be depth-sensing)", deviceName);
                } else {
                    ret.add(OutgoingVideoDataProvider.getCameraInfo(deviceName, cameraCharacteristics));
                }
            }
        } catch (CameraAccessException e) {
            return null;
        }

        return ret;
    }

    @JNI
    public void requestKeyframe() {
        LOG.debug("Received request for keyframe!");
        mDataProvider.requestKeyframe();
    }
}
