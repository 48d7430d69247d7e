/*
 * Base of the outgoing video sources. A factory picks the camera source for ids known to camera2
 * and the black source for any other id, and each source owns a MediaCodecEncoder that shares its
 * callback. Subclasses implement start, stop and deInit and say which ids they accept, so a caller
 * can check whether an existing provider fits a new camera id.
 */
package cz.dorvezo.libsoftphone.internal.video.providers;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodec;
import android.media.MediaFormat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.MediaCodecEncoder;
import cz.dorvezo.libsoftphone.internal.video.VideoCallConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * Source of the outgoing video of a call: produces the frames (shown in the preview) and encodes them.
 */
public abstract class OutgoingVideoDataProvider {

    /**
     * Encoded buffers and format changes arrive on the encoder's output thread; preview frames
     * arrive on the thread of the capturing source.
     */
    public interface OnDataReadyCallback {
        /** An encoded buffer; valid during the call only. */
        void gotEncodedBuffer(ByteBuffer data, MediaCodec.BufferInfo info);

        void outputFormatChanged(MediaFormat format);

        /** A captured frame for the preview. */
        void onFrame(VideoFrame frame);
    }

    protected final OnDataReadyCallback mCallback;
    protected final MediaCodecEncoder mEncoder;

    protected OutgoingVideoDataProvider(EglBase.Context context, OnDataReadyCallback callback) {
        mCallback = callback;
        mEncoder = new MediaCodecEncoder(context, callback);
    }

    public static OutgoingVideoDataProvider getInstanceForCamera(String cameraId, EglBase.Context context, OnDataReadyCallback callback) {
        if (isCamera(cameraId)) {
            return new CameraDataProvider(context, callback);
        }
        return new BlackCameraDataProvider(context, callback);
    }

    /**
     * The two subclasses answer with isCamera() and its negation, so exactly one of them accepts
     * any given id.
     */
    public static boolean canHandleCameraId(OutgoingVideoDataProvider provider, String cameraId) {
        return provider.canHandleCameraId(cameraId);
    }

    public static CameraInfo getCameraInfo(String cameraId, CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        CameraInfo.Position position = CameraInfo.Position.Unknown;
        // A missing LENS_FACING value or an external lens maps to Unknown.
        if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
            position = CameraInfo.Position.Front;
        } else if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
            position = CameraInfo.Position.Back;
        }
        return new CameraInfo(cameraId, position);
    }

    static boolean isCamera(String cameraId) {
        // Queries the camera2 device list on every call; a null id is never a camera.
        return cameraId != null
                && Arrays.asList(new Camera2Enumerator(AndroidUtil.getApplicationContext()).getDeviceNames()).contains(cameraId);
    }

    protected abstract boolean canHandleCameraId(String cameraId);

    public abstract void start(VideoCallConfig config);

    public abstract void stop();

    public abstract void deInit();

    public abstract boolean isRunning();

    public abstract CameraInfo getCurrentCameraInfo();

    /**
     * Forwarded to the encoder, which does nothing while it is not running.
     */
    public void requestKeyframe() {
        mEncoder.requestKeyframe();
    }
}
