/*
 * Places an outgoing call from the home keypad, lets the remote side answer, and checks that the
 * floating-view service starts only once the call screen is stopped. The first creation of that
 * service, with drawing over other apps not yet allowed, leads to the permission activity. Its
 * dialog sends the user to the system overlay settings. Once drawing is allowed, a second creation
 * adds a window whose first child is the video call view.
 */
package cz.dorvezo.softphone.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Optional;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.softphone.app.CallOverlayPermissionActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.service.VideoService;

/** With a call going and the call screen left, the call floats over the other apps. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class InCallOverlayTest {

    /**
     * Returns the first start of VideoService among all services the application has started,
     * which is the sign the overlay was requested; it is empty if there is none.
     */
    private static Optional<Intent> overlay(Application app) {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(VideoService.class.getName())).findFirst();
    }

    @Test
    public void leftCallShowsInTheOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Keys are found by tag, one per character, so this dials 200 digit by digit.
        for (char c : "200".toCharArray()) home.findViewById(R.id.keypad).findViewWithTag(String.valueOf(c)).performClick();
        home.findViewById(R.id.button_call).performClick();
        AppHost.idle();
        // The call screen is built from the intent the home screen started, so it gets the extras
        // that intent carries.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Answers the first call of the active conference, the one just dialled.
        RemoteParty.answer(Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(overlay(app).isPresent()); // nothing floats over the call screen itself

        screen.pause().stop(); // home pressed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent overlay = overlay(app).get();

        // Cleared so that the next started activity is the one the service launches, not an
        // earlier start.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildService(VideoService.class, overlay).create(); // may not draw over other apps yet: asks
        Activity ask = Robolectric.buildActivity(CallOverlayPermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.overlay_dialog_message)).getText().toString().startsWith("Allow "));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ask).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The shadow window manager lists every view added to it; counting them first lets the
        // assertion look only at the view this creation adds.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        int shown = windows.getViews().size();
        Robolectric.buildService(VideoService.class, overlay).create();
        assertTrue(((ViewGroup) windows.getViews().get(shown)).getChildAt(0) instanceof IncomingVideoCallView);
    }
}
