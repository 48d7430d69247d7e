/*
 * Base for floating overlay window services. onCreate stops at once when there are no preferences
 * or calls. Otherwise it anchors the window at the bottom-start corner with 15 dp margins and
 * attaches a touch handler: dragging moves the window, and a single tap opens the call activity
 * and stops the service. The subclass view is added only with overlay permission, and only if the
 * last CallActivity is not resumed without asking for an overlay. onDestroy removes it.
 */
package cz.dorvezo.softphone.service;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.Units;

public abstract class InCallOverlayService extends BaseAlertService {
    private static final Log LOG = new Log(InCallOverlayService.class);

    private View mView;

    private GestureDetector mGestureDetector;
    /**
     * Handles only single tap up: it opens CallActivity and stops this service, whose onDestroy
     * then removes the window.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureDoubleTap =
            new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onSingleTapUp(MotionEvent e) {
            startCallActivity();
            InCallOverlayService.this.stopSelf();
            return true;
        }
    };

    private int mInitialX;
    private int mInitialY;
    private float mInitialTouchX;
    private float mInitialTouchY;

    @Override
    public void onCreate() {
        super.onCreate();
        // stopSelf does not end onCreate, so the return is needed; it also leaves mView null,
        // which onDestroy checks.
        if (Instance.preferences == null || Instance.Calls.getNonTerminalCount() == 0) {
            stopSelf();
            LOG.debug("Will not start, there are no calls.");
            return;
        }

        // keep screen on, show when locked and turn the screen on
        mWindowParams.flags |= 0x280081;
        mGestureDetector = new GestureDetector(this, mGestureDoubleTap);
        mView = getView();
        mWindowParams.gravity = Gravity.START | Gravity.BOTTOM;
        mWindowParams.x = Units.dp(15);
        mWindowParams.y = Units.dp(15);

        // Every event goes to the gesture detector first so taps are recognised. DOWN records the
        // window and raw finger positions, and MOVE offsets the window by the finger's travel.
        mView.setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mWindowParams.x;
                mInitialY = mWindowParams.y;
                mInitialTouchX = event.getRawX();
                mInitialTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
                mWindowParams.x = mInitialX + (int)(event.getRawX() - mInitialTouchX);
                // y is subtracted because bottom gravity measures y upward from the bottom edge.
                // For example, starting at y 45 and moving the finger down 30 px gives y 15, so
                // the window follows the finger down.
                mWindowParams.y = mInitialY - (int)(event.getRawY() - mInitialTouchY);
                mWindowManager.updateViewLayout(mView, mWindowParams);
                return true;
            }
            return false;
        });

        // Without permission a dialog is shown and the view is never added, though the service
        // keeps running.
        if (!API.hasOverlayPermission()) {
            showOverlayPermissionDialog(this);
            return;
        }

        final CallActivity lastCallActivity = Activity.getLast(CallActivity.class);
        // Matches the manager's check: if CallActivity is in front and wants no overlay, the
        // window is not added.
        if (lastCallActivity != null && lastCallActivity.isActivityResumed() && !lastCallActivity
                .shouldShowOverlay()) return;

        mWindowManager.addView(mView, mWindowParams);
    }

    /**
     * Called once per onCreate, and only after the calls check passes.
     */
    protected abstract View getView();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mView != null) { // null if onCreate stopped early because there were no calls
            try {
                mWindowManager.removeView(mView);
            }
            catch (Exception e) {
                // ignore
            }
        }
    }

    protected void startCallActivity() {
        CallActivity.startCallActivity(this);
    }
}
