// Stand-in for the libsoftphone engine: the view that previews the camera video sent to the remote party.
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Previews the outgoing camera video; registered with {@code Instance.Video.addOutgoingPreview} and fed the
 * camera frames by the outgoing video driver. The frames are scaled to fill the view, keeping their aspect ratio.
 */
public class OutgoingVideoCallView extends SurfaceViewRenderer {
    public OutgoingVideoCallView(Context context) {
        super(context);
    }

    public OutgoingVideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Resets the frame scaling for a new video source. */
    public void initScalerParams() {
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        setEnableHardwareScaler(true);
    }
}
