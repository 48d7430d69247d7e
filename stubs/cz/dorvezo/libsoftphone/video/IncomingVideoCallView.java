// Stand-in for the libsoftphone engine: the view that shows the remote party's video.
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Renders the incoming video of the active call; registered with {@code Instance.Video.addIncomingPreview}.
 */
public class IncomingVideoCallView extends SurfaceView {
    public IncomingVideoCallView(Context context) {
        super(context);
    }

    public IncomingVideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
