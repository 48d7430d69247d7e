/*
 * Serves as the call screen, which stays open only while the GuiCallHandler has a controlled call:
 * it finishes at creation if there is none and whenever the handler reports none. It shows over
 * the lock screen, keeps the display on and hosts one CallFragment, found by its tag. Fragment
 * lifecycle callbacks connect that fragment to this activity's actions and to the application
 * listeners. Full-screen video is an overlay added on top of the content; back, the full-screen
 * button and the loss of video remove it, and its buttons forward to the fragment.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.fragment.CallFragment;
import cz.dorvezo.softphone.call.widget.FullScreenBottomControls;
import cz.dorvezo.softphone.call.widget.VideoView;

/**
 * The call screen: hosts the {@link CallFragment} of the controlled call and, on request, shows the video of the
 * call over it in full screen. Closes itself when no call is left.
 */
public class CallActivity extends Activity implements CallFragment.CallActionListener, GuiCallHandler.Listener {

    /**
     * Boolean extra set by getStartCallActivityIntent to mark an incoming-call start.
     */
    private static final String EXTRA_INCOMING = "incoming";

    private CallDialogManager mDialogManager;
    private GuiCallHandler mGuiCallHandler;
    /**
     * Non-null exactly while full-screen video is shown; the video view field is set and cleared
     * together with it.
     */
    private FrameLayout mFullScreenLayout;
    private VideoView mFullScreenVideoView;

    /**
     * Connects every CallFragment to this activity, including one the system restores, and
     * unregisters it from the application listeners when it is destroyed.
     */
    private final FragmentManager.FragmentLifecycleCallbacks mFragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment fragment, @Nullable Bundle savedInstanceState) {
            // The call fragment gets the engine's callbacks while it exists
            if (fragment instanceof CallFragment) {
                ((CallFragment) fragment).setCallActionListener(CallActivity.this);
                Application.listeners.register(fragment);
            }
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment fragment) {
            if (fragment instanceof CallFragment) {
                Application.listeners.unregister(fragment);
            }
        }
    };

    public static void startCallActivity(Context context) {
        context.startActivity(getStartCallActivityIntent(context, false));
    }

    public static Intent getStartCallActivityIntent(Context context, boolean incoming) {
        // NEW_TASK allows a start from a non-activity context such as the broadcast receiver, and
        // SINGLE_TOP reuses a call screen already on top instead of stacking another.
        return new Intent(context, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .putExtra(EXTRA_INCOMING, incoming)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate so that a CallFragment restored during it is also
        // connected.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mFragmentCallbacks, false);
        super.onCreate(savedInstanceState);

        // Lets the screen appear over the lock screen and turn the display on.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDialogManager = new CallDialogManager(this, getSupportFragmentManager());
        mGuiCallHandler = getService(GuiCallHandler.class);

        // With no controlled call the screen finishes at once and registers no listener. onDestroy
        // still runs afterwards with the handler field set.
        if (mGuiCallHandler.getControlledCall() == null) {
            finish();
            return;
        }
        mGuiCallHandler.registerListener(this);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        // A fragment is added only when none has the tag, so one restored after recreation is kept
        // rather than replaced. commitNow makes it available to getCallFragment right away.
        if (getSupportFragmentManager().findFragmentByTag(CallFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CallFragment(), CallFragment.TAG)
                    .commitNow();
        }
        setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }

    @Override
    protected void onDestroy() {
        if (mGuiCallHandler != null) {
            mGuiCallHandler.unregisterListener(this);
        }
        // Releases the video view if full screen is still shown when the activity ends.
        hideFullScreenVideo();
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mFragmentCallbacks);
        super.onDestroy();
    }

    @Override
    public void onControlledCallChanged(CallEvent call, boolean presentConference) {
        // A null call means no call is left, so the screen closes. Otherwise full screen is
        // dropped once video flows in neither direction.
        if (call == null) {
            finish();
        } else if (mFullScreenLayout != null && !isVideoAvailable(call)) {
            hideFullScreenVideo();
        }
    }

    @Nullable
    private CallFragment getCallFragment() {
        return (CallFragment) getSupportFragmentManager().findFragmentByTag(CallFragment.TAG);
    }

    @Override
    public CallDialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public void onHomeClicked() {
        // Brings the application's launch screen to the front over the call. If the package has no
        // launch intent, the task moves to the background instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onFullScreenClicked() {
        if (mFullScreenLayout == null) {
            showFullScreenVideo();
        } else {
            hideFullScreenVideo();
        }
    }

    public void setConferenceStatusBarColor() {
        setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }

    /**
     * True only while the activity is finishing.
     */
    public boolean shouldShowOverlay() {
        return isFinishing();
    }

    private static boolean isVideoAvailable(CallEvent call) {
        StreamAvailability availability = Instance.Calls.isVideoAvailable(call);
        // Video counts as available when it flows in either direction.
        return availability.incoming || availability.outgoing;
    }

    private void showFullScreenVideo() {
        final CallFragment callFragment = getCallFragment();
        // Without the fragment the overlay's buttons have nowhere to forward to, so full screen is
        // not shown.
        if (callFragment == null) {
            return;
        }
        mFullScreenLayout = new FrameLayout(this);
        mFullScreenLayout.setBackgroundColor(AndroidUtil.getColor(R.color.call_screen_bg));
        mFullScreenVideoView = new VideoView(this, null);
        mFullScreenLayout.addView(mFullScreenVideoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FullScreenBottomControls controls = new FullScreenBottomControls(this, null);
        CallEvent call = mGuiCallHandler.getControlledCall();
        Call.State state = call != null ? Instance.Calls.getState(call) : null;
        // Passes false for the three incoming states and true otherwise, including when there is
        // no call or state; for example, a ringing call gives false.
        controls.updateCallControls(state == null || !(state == Call.State.IncomingTrying
                || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored));
        // Each button calls the fragment that was captured when the overlay was built.
        controls.setOnClickListener(new FullScreenBottomControls.OnClickListener() {
            @Override
            public void onRejectClicked() {
                callFragment.onRejectClicked();
            }

            @Override
            public void onAnswerClicked() {
                callFragment.onAnswerClicked();
            }

            @Override
            public void onAnswerVideoClicked() {
                callFragment.onAnswerVideoClicked();
            }

            @Override
            public void onHangupClicked() {
                callFragment.onHangupClicked();
            }

            @Override
            public void onMuteClicked() {
                callFragment.onMuteClicked();
            }

            @Override
            public void onCameraClicked() {
                callFragment.onCameraClicked();
            }
        });
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        mFullScreenLayout.addView(controls, controlsParams);

        // The overlay is added on top of the existing content rather than replacing it, so the
        // fragment stays underneath. Immersive sticky then hides the status and navigation bars.
        addContentView(mFullScreenLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void hideFullScreenVideo() {
        // Returns at once when full screen is not shown, which lets onDestroy and the toggle call
        // it freely.
        if (mFullScreenLayout == null) {
            return;
        }
        // The video view is destroyed before the overlay leaves its parent. Both fields are then
        // cleared, so the next toggle builds a new overlay.
        mFullScreenVideoView.destroy();
        ((ViewGroup) mFullScreenLayout.getParent()).removeView(mFullScreenLayout);
        mFullScreenLayout = null;
        mFullScreenVideoView = null;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the fragment when it exists.
        CallFragment callFragment = getCallFragment();
        if (callFragment != null) {
            callFragment.onPermissionRequestResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then goes to the fragment. If the fragment does not
        // consume it, back acts like the home button instead of closing the call screen.
        if (mFullScreenLayout != null) {
            hideFullScreenVideo();
            return;
        }
        CallFragment callFragment = getCallFragment();
        if (callFragment != null && callFragment.onBackClicked()) {
            return;
        }
        onHomeClicked();
    }
}
