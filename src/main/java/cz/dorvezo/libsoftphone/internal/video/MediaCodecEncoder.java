/*
 * Runs a MediaCodec video encoder fed through its input surface, using two threads. An input
 * HandlerThread owns the EGL context and draws each frame posted by encode(); an output thread
 * drains encoded buffers to the callback. start() creates the codec, the surface and both threads.
 * stop() first clears the volatile running flag shared by all three, so queued frames are dropped
 * and the drain loop ends. It then joins both threads before releasing the codec and the surface.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.video.providers.OutgoingVideoDataProvider;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;

/**
 * Encodes video frames with a {@link MediaCodec} encoder fed through its input surface: the frames are drawn into the
 * surface with OpenGL on the input thread (cropped to the aspect ratio of the encoded size), the encoded buffers are
 * drained on the output thread and handed to the callback.
 */
public class MediaCodecEncoder {
    private static final Log LOG = new Log(MediaCodecEncoder.class);
    /**
     * 100 ms per wait for output, which also bounds how long stop() waits for the drain thread to
     * see the cleared flag.
     */
    private static final long DEQUEUE_TIMEOUT_US = 100_000;

    private final EglBase.Context mSharedContext;
    private final OutgoingVideoDataProvider.OnDataReadyCallback mCallback;
    private final EncoderFactory mEncoderFactory = new EncoderFactory();

    private MediaCodec mCodec;
    private Surface mInputSurface;
    private HandlerThread mInputThread;
    private Handler mInputHandler;
    private Thread mOutputThread;
    private volatile boolean mRunning = false;
    private int mWidth;
    private int mHeight;

    // used on the input thread only
    private EglBase mEglBase;
    private GlRectDrawer mDrawer;
    private VideoFrameDrawer mFrameDrawer;
    private final Matrix mDrawMatrix = new Matrix();

    public MediaCodecEncoder(EglBase.Context sharedContext, OutgoingVideoDataProvider.OnDataReadyCallback callback) {
        mSharedContext = sharedContext;
        mCallback = callback;
    }

    public synchronized boolean start(VideoCallConfig config) {
        if (mRunning) {
            // Synchronized methods are reentrant, so a restart tears the old encoder down while
            // still holding the same lock.
            stop();
        }
        MediaCodec codec = mEncoderFactory.createCodec(config);
        if (codec == null) {
            return false;
        }
        mWidth = config.size.getWidth();
        mHeight = config.size.getHeight();
        // MediaCodec requires the input surface to be created after configuration and before
        // start().
        mInputSurface = codec.createInputSurface();
        codec.start();
        mCodec = codec;
        // Set before the drain thread starts, which would otherwise leave its loop at once.
        mRunning = true;

        mInputThread = new HandlerThread("VideoEncoderInput");
        mInputThread.start();
        mInputHandler = new Handler(mInputThread.getLooper());
        final Surface surface = mInputSurface;
        mInputHandler.post(() -> {
            // The context is recordable and shares the given context, so it can render that
            // context's textures into the codec surface. It is made current on this thread, which
            // is why all GL work is posted to this handler.
            mEglBase = EglBase.create(mSharedContext, EglBase.CONFIG_RECORDABLE);
            mEglBase.createSurface(surface);
            mEglBase.makeCurrent();
            mDrawer = new GlRectDrawer();
            mFrameDrawer = new VideoFrameDrawer();
        });

        mOutputThread = new Thread(() -> drainOutput(codec), "VideoEncoderOutput");
        mOutputThread.start();
        LOG.info("Encoder started: %dx%d", mWidth, mHeight);
        return true;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void encode(VideoFrame frame) {
        Handler handler = mInputHandler;
        if (!mRunning || handler == null) {
            return;
        }
        // Retained because the caller may release the frame after returning. It is released after
        // drawing, or at once if the post fails because the looper is quitting.
        frame.retain();
        if (!handler.post(() -> {
            try {
                drawFrame(frame);
            } finally {
                frame.release();
            }
        })) {
            frame.release();
        }
    }

    public synchronized void requestKeyframe() {
        if (!mRunning) {
            return;
        }
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mCodec.setParameters(params);
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        // Cleared first so drawFrame() drops the frames still queued and the drain loop ends
        // within one dequeue timeout.
        mRunning = false;

        // frames queued before are dropped by drawFrame(), then the GL resources go
        mInputHandler.post(() -> {
            if (mFrameDrawer != null) {
                mFrameDrawer.release();
                mFrameDrawer = null;
            }
            if (mDrawer != null) {
                mDrawer.release();
                mDrawer = null;
            }
            if (mEglBase != null) {
                mEglBase.release();
                mEglBase = null;
            }
        });
        // quitSafely still runs the messages already queued, the cleanup above among them, before
        // the looper ends.
        mInputThread.quitSafely();
        try {
            mInputThread.join();
            mOutputThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mInputThread = null;
        mInputHandler = null;
        mOutputThread = null;

        mCodec.stop();
        mCodec.release();
        mCodec = null;
        mInputSurface.release();
        mInputSurface = null;
        LOG.info("Encoder stopped");
    }

    private void drawFrame(VideoFrame frame) {
        if (!mRunning || mEglBase == null) {
            return;
        }
        // crop the frame to the aspect ratio of the encoded size
        float frameAspect = frame.getRotatedWidth() / (float) frame.getRotatedHeight();
        float targetAspect = mWidth / (float) mHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        // Scales the sampled area about its centre on the wider axis. A 1280x720 frame (1.78)
        // encoded at 640x480 (1.33) gets scaleX 0.75, keeping the middle three quarters of its
        // width.
        if (frameAspect > targetAspect) {
            scaleX = targetAspect / frameAspect;
        } else {
            scaleY = frameAspect / targetAspect;
        }
        mDrawMatrix.reset();
        mDrawMatrix.preTranslate(0.5f, 0.5f);
        mDrawMatrix.preScale(scaleX, scaleY);
        mDrawMatrix.preTranslate(-0.5f, -0.5f);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mFrameDrawer.drawFrame(frame, mDrawer, mDrawMatrix, 0, 0, mWidth, mHeight);
        // The frame timestamp is passed as the presentation time of this encoder input.
        mEglBase.swapBuffers(frame.getTimestampNs());
    }

    private void drainOutput(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mRunning) {
            try {
                // Other negative results, such as a timeout, fall through to the next check of the
                // flag.
                int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mCallback.outputFormatChanged(codec.getOutputFormat());
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (buffer != null) {
                        // Narrows the buffer to the valid bytes; the buffer goes back to the codec
                        // right after the callback returns.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        mCallback.gotEncodedBuffer(buffer, info);
                    }
                    // Render is false because the output goes to the callback, not to a surface.
                    codec.releaseOutputBuffer(index, false);
                }
            } catch (IllegalStateException e) {
                LOG.error(e);
                return;
            }
        }
    }
}
