/*
 * Drives calls through the app's screens as a user would: dialing from the home keypad, the call
 * screen's controls, incoming calls and their notifications, and the checks made before a call is
 * placed. Helpers provision the app, optionally with edited provisioning XML, tap keypad keys by
 * their tag, open the CallActivity the app started, and read the first call of the active
 * conference. RemoteParty plays the far end (answering, hanging up, reporting line quality), and
 * assertions read the engine's state through Instance. Every tap is followed by AppHost.idle() so
 * queued work settles before the next check.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cz.dorvezo.AppHost;
import cz.dorvezo.content.CallChooseSimDialogActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.dialog.AudioRouteSelectionDialog;
import cz.dorvezo.softphone.call.dialog.CallInfoDialog;
import cz.dorvezo.softphone.call.dialog.CameraSelectionDialog;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/** Calls placed, received, controlled and ended through the call screen. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class CallTest {

    /**
     * Uses the default provisioning XML unchanged.
     */
    private static Activity home() throws Exception {
        return home(AppHost.PROVISIONING);
    }

    /**
     * Tests change the provisioning by plain string replacement, for example inserting elements
     * right after the opening tag. The launcher is followed first so the app starts up, then
     * HomeActivity is built and set up on its own.
     */
    private static Activity home(String provisioning) throws Exception {
        AppHost.provision(provisioning);
        AppHost.follow(AppHost.launcher());
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void dial(Activity home, String number) {
        // Each key is found by a tag equal to its character, so only characters with a key can be
        // dialed; an empty string taps only the call button, which then dials whatever is already
        // in the number field.
        for (char c : number.toCharArray()) home.findViewById(R.id.keypad).findViewWithTag(String.valueOf(c)).performClick();
        home.findViewById(R.id.button_call).performClick();
        AppHost.idle();
    }

    /** The call screen that the app opened. */
    private static ActivityController<CallActivity> screen(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each call screen intent is
        // used once; the assertion fails if anything other than CallActivity was started first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume; the idle then lets the screen catch up with the
        // call.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        AppHost.idle();
        return screen;
    }

    private static CallEvent activeCall() {
        // Takes the first call of the active conference; once a second call is placed, this
        // returns the new call, which the conference and transfer steps rely on.
        return Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0];
    }

    @Test
    public void keypadCallAsksForTheMicrophoneThenRings() throws Exception {
        Activity home = home();
        dial(home, "200");
        // Without the microphone grant, the call button first shows this explanation dialog
        // instead of calling.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(cz.dorvezo.gui.R.string.place_call_missing_permission_mic),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // the permission request goes out as the system's request intent
        int request = shadowOf(home).getNextStartedActivityForResult().requestCode;
        // Granting in the shadow first makes permission checks agree with the result array passed
        // next.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();

        // With the permission granted, the pending call goes out: the call screen opens and the
        // call to 200 is the active one.
        Activity screen = screen(home).get();
        CallEvent call = activeCall();
        assertEquals("200", call.getRemoteUser().getTransportUri());
        RemoteParty.answer(call);
        AppHost.idle();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hangup_btn).getVisibility());
    }

    /** Taps the view as a user does: it must be shown. */
    private static void click(View screen, int id) {
        // Some ids sit on a layout without a click listener of its own; then the tap goes to its
        // first child, which holds the actual button. The visibility check makes a hidden control
        // fail the test instead of being clicked.
        View view = screen.findViewById(id);
        assertTrue(view.isShown());
        (view instanceof ViewGroup && !view.hasOnClickListeners() ? ((ViewGroup) view).getChildAt(0) : view).performClick();
        AppHost.idle();
    }

    @Test
    public void inCallControlsChangeTheCall() throws Exception {
        // Both grants come first so no permission dialog gets in the way of the controls tested.
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // A single front-facing camera with id "1" gives the video button a camera to offer.
        shadowOf(AppHost.context().getSystemService(CameraManager.class)).addCamera("1", front);
        // isBusiness is inserted as the first child of the provisioning element for this test.
        Activity home = home(AppHost.PROVISIONING.replace("<provisioning>", "<provisioning><isBusiness>true</isBusiness>"));
        dial(home, "200");
        CallActivity activity = screen(home).get();
        View screen = activity.getWindow().getDecorView();
        CallEvent call = activeCall();
        RemoteParty.answer(call);
        // One second of looper time lets the answered call's state reach the screen before any
        // control is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the connected call's actions settle

        // Hold is tapped twice: the first tap sets the local hold flag and the "On hold" label,
        // the second releases the call so later controls act on a live call.
        click(screen, R.id.hold_btn);
        assertTrue(Instance.Calls.isHeld(call).local);
        assertEquals("On hold", ((TextView) screen.findViewById(R.id.hold_view)).getText().toString());
        click(screen, R.id.hold_btn);
        click(screen, R.id.mute_btn);
        assertTrue(Instance.Audio.isMuted());
        click(screen, R.id.keypad_btn);
        View five = screen.findViewById(R.id.call_keypad_view).findViewWithTag("5");
        // The in-call keypad reacts to a touch down and up rather than a click; the pair records
        // the digit "5" in the call's DTMF digits.
        five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("5", Instance.Calls.getDtmfDigits(call));
        click(screen, R.id.recording_btn); // into the app's own storage: no storage permission to ask for
        assertEquals(Call.RecordingStatus.State.Recording, Instance.Calls.isRecording(call).state);
        click(screen, R.id.video_btn);
        // The camera ListView is the first child of the AlertDialog's custom panel; the dialog
        // fragment is found by its class's simple name, used as its tag.
        ListView cameras = (ListView) ((ViewGroup) ((CameraSelectionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraSelectionDialog.class.getSimpleName())).requireDialog()
                .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Row 1 is passed as both position and id; picking it must turn outgoing video on for the
        // call.
        cameras.performItemClick(cameras, 1, 1);
        AppHost.idle();
        assertTrue(Instance.Calls.getDesiredMedia(call).outgoingVideoEnabled);

        // Add call goes back to the home keypad, where 300 is dialed; the new call becomes the
        // active one, so activeCall() returns it.
        click(screen, R.id.add_call_btn);
        dial(home, "300");
        CallEvent second = activeCall();
        RemoteParty.answer(second);
        AppHost.idle();
        // Join merges the two calls, so the first call's conference holds 2; split brings it back
        // to 1.
        click(screen, R.id.join_btn);
        assertEquals(2, Instance.Calls.Conferences.getSize(call));
        click(screen, R.id.split_btn);
        assertEquals(1, Instance.Calls.Conferences.getSize(call));

        RemoteParty.hangup(second); // the call left alone is no conference: a blind transfer refers it
        AppHost.idle();
        // With the call to 300 hung up, the screen names the remaining party, 200.
        assertEquals("200", ((TextView) screen.findViewById(R.id.name_field)).getText().toString());
        click(screen, R.id.transfer_btn); // blind: the number dialled next gets the call
        dial(home, "400");
        assertEquals(0, Instance.Calls.getNonTerminalCount()); // no call to 400 from here: the call to 300 was referred there
        assertEquals(Call.State.Terminated, Instance.Calls.getState(second));
    }

    /** The dialog of the type that the call screen shows. */
    private static View dialog(CallActivity activity, Class<? extends DialogFragment> type) {
        // Looks the fragment up by the simple class name used as its tag; requireDialog throws if
        // the fragment has no dialog.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName())).requireDialog()
                .getWindow().getDecorView();
    }

    private static void pick(CallActivity activity, Class<? extends DialogFragment> type, int position) {
        // The list sits where the camera list did in the test above, as the first child of the
        // dialog's custom panel.
        ListView list = (ListView) ((ViewGroup) dialog(activity, type).findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        list.performItemClick(list, position, position);
        AppHost.idle();
    }

    @Test
    public void zrtpSasRoutesStatisticsCameraAndAttendedTransfer() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // One front and one back camera, registered with ids made from their LENS_FACING values.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(AppHost.context().getSystemService(CameraManager.class)).addCamera(String.valueOf(facing), camera);
        }
        AudioManager audio = AppHost.context().getSystemService(AudioManager.class);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        audio.setBluetoothScoOn(true); // a Bluetooth headset: three audio routes
        Activity home = home(AppHost.PROVISIONING.replace("<provisioning>", "<provisioning><isBusiness>true</isBusiness>"));
        dial(home, "200");
        CallActivity activity = screen(home).get();
        View screen = activity.getWindow().getDecorView();
        View sheet = screen.findViewById(R.id.bottom_sheet_layout);
        CallEvent call = activeCall();
        RemoteParty.answer(call, true); // with ZRTP
        // Runs one main-looper task at a time, at most 20, until the lock layout shows, so the tap
        // below lands while the keys are still being exchanged rather than after everything has
        // settled.
        for (int i = 0; i < 20 && !screen.findViewById(R.id.audio_secure_layout).isShown(); i++) ShadowLooper.shadowMainLooper().runOneTask();
        click(screen, R.id.audio_secure_layout); // while the keys are exchanged: no SAS yet
        // The 40 passed here is the value the call info dialog must show as jitter, "40 ms"; the
        // one second idle lets the SAS arrive and the bottom sheet fill.
        RemoteParty.lineQuality(call, 3, 40, 120);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        TextView sas = sheet.findViewById(R.id.message_title), message = sheet.findViewById(R.id.message_text);
        // The SAS shows as four characters in the sheet's title, with the compare prompt under it.
        assertEquals(4, sas.getText().length());
        assertEquals(activity.getString(R.string.please_compare), message.getText().toString());
        click(sheet, R.id.verified_btn); // the PBX dialog asks for the party's name
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Once the name dialog is confirmed, the sheet shows the party's name, 200, and hides the
        // verify button.
        assertEquals("200", message.getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.verified_btn).getVisibility());
        click(screen, R.id.audio_secure_layout); // the lock tells the SAS and the party
        // The lock's dialog must start with the SAS, then the name 200, each followed by a
        // newline.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith(sas.getText() + "\n200\n"));
        click(sheet, R.id.dismiss_btn);
        // Dismissing the sheet hides its SAS title.
        assertEquals(View.GONE, sas.getVisibility());

        click(screen, R.id.call_info);
        // The jitter row keeps its value in its second child.
        assertEquals("40 ms", ((TextView) ((ViewGroup) dialog(activity, CallInfoDialog.class).findViewById(R.id.jitter)).getChildAt(1)).getText().toString());
        click(screen, R.id.speaker_btn);
        // With the Bluetooth headset there are three routes; row 2 is the one that must select
        // Bluetooth SCO.
        pick(activity, AudioRouteSelectionDialog.class, 2);
        assertEquals(AudioRoute.BluetoothSCO, Instance.Audio.getCurrentHardwareAudioRoute());
        click(screen, R.id.video_btn);
        // The camera list is opened twice, picking row 1 and then row 2; the assertion ties row 2
        // to the back camera.
        pick(activity, CameraSelectionDialog.class, 1);
        click(screen, R.id.video_btn);
        pick(activity, CameraSelectionDialog.class, 2);
        assertEquals(CameraInfo.Position.Back, Instance.Video.getCurrentCamera().position);

        // att_transfer_btn exists both in the call controls and in the bottom sheet, so the search
        // is narrowed to call_controls here and to the sheet further down.
        click(screen.findViewById(R.id.call_controls), R.id.att_transfer_btn); // holds the call, dial the target
        dial(home, "300");
        CallEvent target = activeCall();
        RemoteParty.answer(target);
        AppHost.idle();
        // The sheet's button joins the held call to 200 with the answered call to 300 and ends
        // both calls here.
        click(sheet, R.id.att_transfer_btn);
        assertEquals(0, Instance.Calls.getNonTerminalCount()); // 200 and 300 now talk to each other, both calls ended here
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertEquals("300", target.getRemoteUser().getTransportUri());
    }

    @Test
    public void incomingCallRingsAndIsAnsweredFromTheNotification() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The ringtone's content URI gets a 3000 ms media entry so the shadow player can prepare
        // it, and every player created from now on is collected for the check below.
        Uri tone = Uri.parse("content://media/external/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.context(), tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The ringtone is inserted after the password, inside the provisioned account; the loop
        // that follows empties the started-activity queue so the next read sees only what the
        // incoming call starts.
        home(AppHost.PROVISIONING.replace("</password>", "</password><ringtone>" + tone + "</ringtone>"));
        while (shadowOf((android.app.Application) AppHost.context()).getNextStartedActivity() != null) ;
        CallEvent onScreen = RemoteParty.ring("sip:bob@sip.test", false); // the app on screen: the call screen opens
        AppHost.idle();
        assertEquals(CallActivity.class.getName(), shadowOf((android.app.Application) AppHost.context())
                .getNextStartedActivity().getComponent().getClassName());
        // A call that arrives while the app is on screen posts no notification with a full-screen
        // intent.
        assertTrue(shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().noneMatch(n -> n.fullScreenIntent != null));
        RemoteParty.hangup(onScreen);
        AppHost.background(); // in the background the full-screen notification rings instead
        CallEvent call = RemoteParty.ring("sip:carol@sip.test", true);
        AppHost.idle();
        assertEquals(Call.State.IncomingRinging, Instance.Calls.getState(call));
        // Looks for a player in the started state whose data source is the account's ringtone.
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED // the account's ringtone
                && DataSource.toDataSource(AppHost.context(), tone).equals(p.getDataSource())));
        // The ringing notification is the one carrying a full-screen intent; its title is the
        // caller's user part, carol.
        Notification ringing = shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> n.fullScreenIntent != null).findFirst().get();
        assertEquals("carol", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The call screen is built from the intent saved in the full-screen PendingIntent, as the
        // system would launch it, and must show both answer and reject.
        Activity screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        AppHost.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_btn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reject_btn).getVisibility());

        // The notification's first action answers with video: once it is sent, the call is
        // established, outgoing video is wanted and the call screen is started.
        assertEquals("Answer with video", ringing.actions[0].title.toString());
        ringing.actions[0].actionIntent.send();
        AppHost.idle();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertTrue(Instance.Calls.getDesiredMedia(call).outgoingVideoEnabled);
        assertEquals(CallActivity.class.getName(), shadowOf((android.app.Application) AppHost.context())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callOfFiveSecondsAsksForARating() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Rating is enabled with rateAfterCallCount 1, inserted right after the opening
        // provisioning tag.
        Activity home = home(AppHost.PROVISIONING.replace("<provisioning>",
                "<provisioning><rateAppEnabled>true</rateAppEnabled><rateAfterCallCount>1</rateAfterCallCount>"));
        dial(home, "200");
        CallEvent call = activeCall();
        RemoteParty.answer(call);
        // Sleeps 5.1 s of real time between answer and hang-up, just over the five seconds named
        // by the test.
        Thread.sleep(5100);
        RemoteParty.hangup(call);
        AppHost.idle();
        Intent rate = shadowOf((android.app.Application) AppHost.context()).getNextStartedActivity();
        // Other activities may be started when the call ends; the loop skips them until the
        // RateAppActivity intent, or stops at null.
        while (rate != null && !rate.getComponent().getClassName().equals(RateAppActivity.class.getName())) {
            rate = shadowOf((android.app.Application) AppHost.context()).getNextStartedActivity();
        }
        Robolectric.buildActivity(RateAppActivity.class, rate).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Declining stores -1 as the last rating query.
        assertEquals(-1L, (long) SoftphoneGuiContext.instance().lastRateAppQuery.get());
    }

    @Test
    public void callIntoTheDomainOfAnotherAccountGoesThroughItAfterTheCountdown() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A second account titled Home on host home.test is added after the default one.
        Activity home = home(AppHost.PROVISIONING.replace("</provisioning>", "<account><title>Home</title>"
                + "<username>alice</username><host>home.test</host><password>secret</password></account></provisioning>"));
        ((TextView) home.findViewById(R.id.number)).setText("bob@home.test");
        // The address is typed straight into the number field, so the empty string taps only the
        // call button.
        dial(home, "");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button is labelled with the account that owns the domain, and no
        // call exists while it counts down.
        assertEquals("Home", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        // Three seconds of looper time run the countdown out, and the call then goes out through
        // the Home account with no tap.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Home", Instance.Registration.getAccount(activeCall().getAccountId()).getString("title"));
    }

    @Test
    public void callOverTheLimitIsRefusedAndUnregisteredAccountHandsTheNumberToTheCellularNetwork() throws Exception {
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS);
        Activity home = home();
        // Four dials against a limit of 3: 201, 202 and 203 start calls, 204 is refused with the
        // max_call_limit toast formatted with 3.
        for (String number : new String[]{"201", "202", "203", "204"}) dial(home, number); // at most 3 calls
        assertEquals(home.getString(cz.dorvezo.gui.R.string.max_call_limit, 3), ShadowToast.getTextOfLatestToast());
        assertEquals(3, Instance.Calls.getNonTerminalCount());
        // Every remaining call is hung up before the cellular part starts.
        CallUtil.getNonTerminalCalls().toList().forEach(RemoteParty::hangup);

        TelecomManager telecom = AppHost.context().getSystemService(TelecomManager.class);
        // Two SIM accounts are registered; setting the default outgoing account inside the loop
        // leaves SIM 2 as the default.
        for (String sim : new String[]{"SIM 1", "SIM 2"}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), sim);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, sim).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
            shadowOf(telecom).setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, handle);
        }
        // After this event the dial places no SIP call, as the count below checks, and the app
        // starts the SIM chooser instead.
        RemoteParty.presentUntrustedCertificate("sip.test", "expired");
        AppHost.idle();
        dial(home, "5551234");
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        Intent choose = shadowOf(home).getNextStartedActivity(); // which SIM
        // Skips other started activities until CallChooseSimDialogActivity.
        while (!choose.getComponent().getClassName().equals(CallChooseSimDialogActivity.class.getName())) {
            choose = shadowOf(home).getNextStartedActivity();
        }
        AppHost.follow(choose);
        ListView sims = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is picked; the call handed to TelecomManager must go to tel:5551234 through the
        // account with id SIM 2.
        sims.performItemClick(sims, 1, 1);
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(telecom).getLastOutgoingCall();
        assertEquals("tel:5551234", placed.address.toString());
        assertEquals("SIM 2", ((PhoneAccountHandle) placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId());
    }
}
