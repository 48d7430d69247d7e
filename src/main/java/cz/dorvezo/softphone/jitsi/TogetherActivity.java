/*
 * Hosts the conference view while a conference runs. onCreate finishes at once when the manager
 * reports no conference. Otherwise it keeps the screen on and hands the manager a full-size
 * container, which onDestroy gives back. The back key goes to the manager first, and the task
 * moves to the background only when the manager does not handle it.
 */
package cz.dorvezo.softphone.jitsi;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cz.dorvezo.app.Activity;

/**
 * Full screen of a Together conference: shows the conference web view while the user is in the conference.
 */
public class TogetherActivity extends Activity {
    private FrameLayout mConferenceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConferenceWebViewManager manager = getService(ConferenceWebViewManager.class);
        if (!manager.isInConference()) {
            // Returning here leaves mConferenceView null, so onDestroy skips removing a container
            // that was never added.
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mConferenceView = new FrameLayout(this);
        mConferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mConferenceView);
        manager.addInConferenceView(mConferenceView);
    }

    @Override
    public void onBackPressed() {
        if (!getService(ConferenceWebViewManager.class).onBackPressed()) {
            // keep the conference going in the background
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (mConferenceView != null) {
            getService(ConferenceWebViewManager.class).removeInConferenceView(mConferenceView);
            mConferenceView = null;
        }
        super.onDestroy();
    }
}
