package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.dialog.CameraSelectionDialog;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/** C1-C4: calls placed, received, controlled and ended through the call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static Activity home() throws Exception {
        return home(AppHost.PROVISIONING);
    }

    private static Activity home(String provisioning) throws Exception {
        AppHost.provision(provisioning);
        AppHost.follow(AppHost.launcher());
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void dial(Activity home, String number) {
        for (char c : number.toCharArray()) home.findViewById(R.id.keypad).findViewWithTag(String.valueOf(c)).performClick();
        home.findViewById(R.id.button_call).performClick();
        AppHost.idle();
    }

    /** The call screen that the app opened. */
    private static ActivityController<CallActivity> screen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        AppHost.idle();
        return screen;
    }

    private static CallEvent activeCall() {
        return Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0];
    }

    @Test
    public void keypadCallAsksForTheMicrophoneThenRings() throws Exception {
        Activity home = home();
        dial(home, "200");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(cz.dorvezo.gui.R.string.place_call_missing_permission_mic),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // the permission request goes out as the system's request intent
        int request = shadowOf(home).getNextStartedActivityForResult().requestCode;
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();

        Activity screen = screen(home).get();
        CallEvent call = activeCall();
        assertEquals("200", call.getRemoteUser().getTransportUri());
        RemoteParty.answer(call);
        AppHost.idle();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hangup_btn).getVisibility());
    }

    private static void click(View screen, int id) {
        View view = screen.findViewById(id);
        (view instanceof ViewGroup && !view.hasOnClickListeners() ? ((ViewGroup) view).getChildAt(0) : view).performClick();
        AppHost.idle();
    }

    @Test
    public void inCallControlsChangeTheCall() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(AppHost.context().getSystemService(CameraManager.class)).addCamera("1", front);
        Activity home = home(AppHost.PROVISIONING.replace("<provisioning>", "<provisioning><isBusiness>true</isBusiness>"));
        dial(home, "200");
        ActivityController<CallActivity> controller = screen(home);
        CallActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        CallEvent call = activeCall();
        RemoteParty.answer(call);
        AppHost.idle();

        click(screen, R.id.hold_btn);
        assertTrue(Instance.Calls.isHeld(call).local);
        assertEquals("On hold", ((TextView) screen.findViewById(R.id.hold_view)).getText().toString());
        click(screen, R.id.hold_btn);
        click(screen, R.id.mute_btn);
        assertTrue(Instance.Audio.isMuted());
        click(screen, R.id.keypad_btn);
        View five = screen.findViewById(R.id.call_keypad_view).findViewWithTag("5");
        five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("5", Instance.Calls.getDtmfDigits(call));
        click(screen, R.id.recording_btn); // asks for storage first; back from the settings it records
        controller.pause().resume();
        click(screen, R.id.recording_btn);
        assertEquals(Call.RecordingStatus.State.Recording, Instance.Calls.isRecording(call).state);
        click(screen, R.id.video_btn);
        ListView cameras = (ListView) ((ViewGroup) ((CameraSelectionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraSelectionDialog.class.getSimpleName())).requireDialog()
                .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        cameras.performItemClick(cameras, 1, 1);
        AppHost.idle();
        assertTrue(Instance.Calls.getDesiredMedia(call).outgoingVideoEnabled);

        click(screen, R.id.add_call_btn);
        dial(home, "300");
        CallEvent second = activeCall();
        RemoteParty.answer(second);
        AppHost.idle();
        click(screen, R.id.join_btn);
        assertEquals(2, Instance.Calls.Conferences.getSize(call));
        click(screen, R.id.split_btn);
        assertEquals(1, Instance.Calls.Conferences.getSize(call));

        click(screen, R.id.hangup_btn);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        click(screen, R.id.transfer_btn); // blind: the number dialled next gets the call
        dial(home, "400");
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        assertTrue(Instance.Log.get().contains("referred to 400"));
    }

    @Test
    public void incomingCallRingsAndIsAnsweredFromTheNotification() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Uri tone = Uri.parse("content://media/external/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.context(), tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        home(AppHost.PROVISIONING.replace("</password>", "</password><ringtone>" + tone + "</ringtone>"));
        CallEvent call = RemoteParty.ring("sip:carol@sip.test", false);
        AppHost.idle();
        assertTrue(Instance.Log.get().contains("ringing with " + tone)); // the account's ringtone
        Notification ringing = shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> n.fullScreenIntent != null).findFirst().get();
        assertEquals("carol", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Activity screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        AppHost.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_btn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reject_btn).getVisibility());

        assertEquals("Answer call", ringing.actions[0].title.toString());
        ringing.actions[0].actionIntent.send();
        AppHost.idle();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(CallActivity.class.getName(), shadowOf((android.app.Application) AppHost.context())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callOfFiveSecondsAsksForARating() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity home = home(AppHost.PROVISIONING.replace("<provisioning>",
                "<provisioning><rateAppEnabled>true</rateAppEnabled><rateAfterCallCount>1</rateAfterCallCount>"));
        dial(home, "200");
        CallEvent call = activeCall();
        RemoteParty.answer(call);
        Thread.sleep(5100);
        RemoteParty.hangup(call);
        AppHost.idle();
        Intent rate = shadowOf((android.app.Application) AppHost.context()).getNextStartedActivity();
        while (rate != null && !rate.getComponent().getClassName().equals(RateAppActivity.class.getName())) {
            rate = shadowOf((android.app.Application) AppHost.context()).getNextStartedActivity();
        }
        Robolectric.buildActivity(RateAppActivity.class, rate).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(-1L, (long) SoftphoneGuiContext.instance().lastRateAppQuery.get());
    }

    @Test
    public void callIntoTheDomainOfAnotherAccountGoesThroughItAfterTheCountdown() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity home = home(AppHost.PROVISIONING.replace("</provisioning>", "<account><title>Home</title>"
                + "<username>alice</username><host>home.test</host><password>secret</password></account></provisioning>"));
        ((TextView) home.findViewById(R.id.number)).setText("bob@home.test");
        dial(home, "");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Home", Instance.Registration.getAccount(activeCall().getAccountId()).getString("title"));
    }

    @Test
    public void unregisteredAccountHandsTheNumberToTheCellularNetwork() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS);
        Activity home = home();
        RemoteParty.presentUntrustedCertificate("sip.test", "expired");
        AppHost.idle();
        dial(home, "5551234");
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        assertEquals("tel:5551234", shadowOf(AppHost.context().getSystemService(android.telecom.TelecomManager.class))
                .getLastOutgoingCall().address.toString());
    }
}
