/*
 * Shows the remote video in a 120 by 160 dp view inside a frame for the overlay base class to
 * place. The view is registered as an incoming video preview when created and unregistered in
 * onDestroy before the base class tears down.
 */
package cz.dorvezo.softphone.service;

import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.util.Units;

/**
 * Floating window with the incoming video of the call while the call screen is not visible.
 */
public class VideoService extends InCallOverlayService {
    private IncomingVideoCallView mVideoView;

    @Override
    protected View getView() {
        final FrameLayout frame = new FrameLayout(this);
        mVideoView = new IncomingVideoCallView(this);
        frame.addView(mVideoView, new FrameLayout.LayoutParams(Units.dp(120), Units.dp(160)));
        Instance.Video.addIncomingPreview(mVideoView);
        return frame;
    }

    @Override
    public void onDestroy() {
        // Null when getView was never called, so there is nothing to unregister.
        if (mVideoView != null) {
            Instance.Video.removeIncomingPreview(mVideoView);
            mVideoView = null;
        }
        super.onDestroy();
    }
}
