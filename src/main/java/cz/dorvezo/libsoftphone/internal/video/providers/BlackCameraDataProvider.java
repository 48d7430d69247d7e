/*
 * Produces black video when the camera id is not a camera, and sends nothing to the preview
 * callback. A handler thread posts one shared black I420 frame to the encoder at the configured
 * frame rate. start() starts the encoder before the producer thread; stop() ends the thread before
 * stopping the encoder and freeing the buffer.
 */
package cz.dorvezo.libsoftphone.internal.video.providers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.VideoCallConfig;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Video without a camera: encodes black frames at the configured rate. Nothing goes to the preview.
 */
public class BlackCameraDataProvider extends OutgoingVideoDataProvider {
    private static final Log LOG = new Log(BlackCameraDataProvider.class);
    /**
     * A luma of 16 with both chroma planes at 128 is black in limited-range YUV.
     */
    private static final byte BLACK_Y = 16;
    private static final byte NEUTRAL_UV = (byte) 128;

    private HandlerThread mThread;
    private Handler mHandler;
    private JavaI420Buffer mBlackBuffer;
    private long mFrameIntervalMillis;

    private final Runnable mProduceFrame = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the frame is sent, so one interval separates runs and stop() can
            // remove the pending run.
            mHandler.postDelayed(this, mFrameIntervalMillis);
            // The frame adopts one reference and drops it on release, so retaining first keeps the
            // shared buffer alive for the next run; the encoder retains its own.
            mBlackBuffer.retain();
            VideoFrame frame = new VideoFrame(mBlackBuffer, 0, SystemClock.elapsedRealtimeNanos());
            mEncoder.encode(frame);
            frame.release();
        }
    };

    BlackCameraDataProvider(EglBase.Context context, OnDataReadyCallback callback) {
        super(context, callback);
    }

    @Override
    protected boolean canHandleCameraId(String cameraId) {
        return !isCamera(cameraId);
    }

    @Override
    public synchronized void start(VideoCallConfig config) {
        stop();
        // When the encoder fails, no thread is started and isRunning() stays false.
        if (!mEncoder.start(config)) {
            LOG.fail("Could not start the encoder for %s", config);
            return;
        }
        mBlackBuffer = createBlackBuffer(config.size.getWidth(), config.size.getHeight());
        // Milliseconds per frame by integer division: 30 fps gives 33 ms, while 0 or a negative
        // rate is treated as 1 fps, giving 1000 ms.
        mFrameIntervalMillis = 1000L / Math.max(1, config.preferredFps);
        mThread = new HandlerThread("BlackVideoSource");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(mProduceFrame);
    }

    @Override
    public synchronized void stop() {
        if (mThread == null) {
            return;
        }
        // The thread is joined before the buffer is released, so no run of the producer is still
        // using it.
        mHandler.removeCallbacks(mProduceFrame);
        mThread.quitSafely();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mHandler = null;
        mEncoder.stop();
        mBlackBuffer.release();
        mBlackBuffer = null;
    }

    @Override
    public void deInit() {
        stop();
    }

    @Override
    public synchronized boolean isRunning() {
        return mThread != null;
    }

    @Override
    public CameraInfo getCurrentCameraInfo() {
        return null;
    }

    private static JavaI420Buffer createBlackBuffer(int width, int height) {
        // Chroma planes are half size, rounded up: a 641x481 frame gets 321x241 planes, each with
        // a stride equal to its width.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return JavaI420Buffer.wrap(width, height,
                filled(width * height, BLACK_Y), width,
                filled(chromaWidth * chromaHeight, NEUTRAL_UV), chromaWidth,
                filled(chromaWidth * chromaHeight, NEUTRAL_UV), chromaWidth,
                null);
    }

    private static ByteBuffer filled(int size, byte value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            // Absolute puts leave the position at zero, so the whole buffer reads as filled.
            buffer.put(i, value);
        }
        return buffer;
    }
}
