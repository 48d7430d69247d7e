package cz.dorvezo.libsoftphone.internal.video;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

/**
 * The outgoing video the engine asks for: camera, codec, frame size, bitrate range and frame rate.
 */
public class VideoCallConfig {
    @JNI
    public String cameraId;
    @JNI
    public String mimeType;
    @JNI
    public VideoSize size = new VideoSize();
    /** bits per second */
    @JNI
    public int minBitrate;
    /** bits per second */
    @JNI
    public int maxBitrate;
    @JNI
    public int preferredFps;

    @JNI
    public VideoCallConfig() {
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoCallConfig{camera=" + cameraId + ", mime=" + mimeType
                + ", size=" + size.getWidth() + "x" + size.getHeight()
                + ", bitrate=" + minBitrate + "-" + maxBitrate + ", fps=" + preferredFps + "}";
    }
}
