/*
 * Holds the incoming and outgoing video call views and registers them with Instance.Video as the
 * incoming and outgoing previews. Registration happens in the constructor and is undone only by
 * destroy, so destroy should be called once this view is no longer used.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

public class VideoView extends LinearLayout {
    public OutgoingVideoCallView mOutgoingVideoCallView;
    private final IncomingVideoCallView mIncomingVideoCallView;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_screen_bg, this);

        mIncomingVideoCallView = findViewById(R.id.incoming_video_view);
        mOutgoingVideoCallView = findViewById(R.id.outgoing_video_view);

        Instance.Video.addIncomingPreview(mIncomingVideoCallView);
        Instance.Video.addOutgoingPreview(mOutgoingVideoCallView);
    }

    public void setIncomingCall(CallEvent event) {
    }

    /**
     * Only the outgoing view can be hidden here; hiding it changes only its visibility, and it
     * stays registered with Instance.Video.
     */
    public void setOutgoingViewVisibility(int visibility) {
        mOutgoingVideoCallView.setVisibility(visibility);
    }

    public void destroy() {
        Instance.Video.removeIncomingPreview(mIncomingVideoCallView);
        Instance.Video.removeOutgoingPreview(mOutgoingVideoCallView);
    }
}
