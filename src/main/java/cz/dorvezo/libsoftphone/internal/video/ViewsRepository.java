/*
 * Keeps the SurfaceViewRenderer previews that show outgoing video frames. Views added before
 * initialize wait in a pending list. initialize stores the EGL context and moves them into the
 * active list, and each renderer's init is posted to a handler on the thread that created the
 * repository. onFrame, clearImage and setMirroring pass the call to every active view. release
 * empties the list and releases the renderers on a separate thread.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.os.Handler;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class ViewsRepository {

    private static final Log LOG = new Log(MediaCodecEncoder.class);

    /**
     * Volatile because addView and removeView read it without the monitor that initialize holds.
     * It is null until initialize, and release does not clear it, so after release new views go
     * straight to the active list.
     */
    private volatile EglBase.Context mContext = null;
    private final List<SurfaceViewRenderer> mViews = Collections.synchronizedList(new ArrayList<>());
    private final List<SurfaceViewRenderer> mPendingViews = Collections.synchronizedList(new ArrayList<>());
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so
     * renderer inits run on that thread.
     */
    private final Handler handler = new Handler();

    public synchronized void initialize(EglBase.Context context) {
        mContext = context;
        addPendingViews();
    }

    private boolean hasInitialized() {
        return mContext != null;
    }

    private void addPendingViews() {
        synchronized (mPendingViews) {
            for (SurfaceViewRenderer pendingView : mPendingViews) {
                addViewToRepository(pendingView);
            }
            mPendingViews.clear();
        }
    }

    private void addViewToRepository(SurfaceViewRenderer surfaceViewRenderer) {
        synchronized (mViews) {
            if (!mViews.contains(surfaceViewRenderer)) {
                mViews.add(surfaceViewRenderer);
                initRenderer(surfaceViewRenderer, mContext);
            }
        }
    }

    /**
     * Before initialize, duplicates are ignored in the pending list; afterwards
     * addViewToRepository ignores views that are already active.
     */
    public void addView(SurfaceViewRenderer surfaceViewRenderer) {
        if (!hasInitialized()) {
            synchronized (mPendingViews) {
                if (!mPendingViews.contains(surfaceViewRenderer)) {
                    mPendingViews.add(surfaceViewRenderer);
                }
            }
        } else {
            addViewToRepository(surfaceViewRenderer);
        }
    }

    /**
     * After initialize, the renderer is also released, so a removed view needs addView again to be
     * re-initialized before reuse.
     */
    public void removeView(SurfaceViewRenderer surfaceViewRenderer) {
        if (!hasInitialized()) {
            synchronized (mPendingViews) {
                mPendingViews.remove(surfaceViewRenderer);
            }
        } else {
            synchronized (mViews) {
                mViews.remove(surfaceViewRenderer);
                surfaceViewRenderer.release();
            }
        }
    }

    public void onFrame(VideoFrame frame) {
        synchronized (mViews) {
            for (SurfaceViewRenderer surfaceViewRenderer : mViews) {
                surfaceViewRenderer.onFrame(frame);
            }
        }
    }

    public void clearImage() {
        LOG.debug("Clear image");
        synchronized (mViews) {
            for (SurfaceViewRenderer view : mViews) {
                view.clearImage();
            }
        }
    }

    public void release() {
        LOG.debug("Releasing viewsRepository");
        List<SurfaceViewRenderer> views;
        synchronized (mViews) {
            // Copying and clearing under the lock lets the slow release calls run without blocking
            // frame delivery or other callers.
            views = new ArrayList<>(mViews);
            mViews.clear();
        }
        if (!views.isEmpty()) {
            new Thread(() -> {
                LOG.debug("Releasing %d renderers", views.size());
                for (SurfaceViewRenderer view : views) {
                    view.release();
                }
            }).start();
        }
    }

    public void setMirroring(boolean mirror) {
        for (SurfaceViewRenderer renderer : mViews) {
            renderer.setMirror(mirror);
        }
    }

    /**
     * The membership check inside the posted task skips renderers removed in the meantime, so a
     * view removed before the handler runs is never initialized.
     */
    private void initRenderer(SurfaceViewRenderer renderer, EglBase.Context rootContext) {
        handler.post(() -> {
            synchronized (mViews) {
                if (mViews.contains(renderer)) {
                    renderer.init(rootContext, null);
                }
            }
        });
    }
}
